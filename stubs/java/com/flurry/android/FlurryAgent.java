/*
 * Stand-in for the Flurry analytics SDK, which is not rebuilt here: the served SDK lacks
 * onStartSession(Context, String) and onPageView(). It has the four members the app calls, and
 * sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onPageView() {
	}

	public static void onError(String errorId, String message, String errorClass) {
	}
}
