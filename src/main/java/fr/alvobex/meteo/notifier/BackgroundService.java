/*
 * Fetches weather for the saved city on a repeating timer and turns it into notifications styled
 * by SharedPreferences. onCreate builds the binder and a daemon timer and schedules the first task
 * with no delay. Each run calls process, which reads the preferences afresh, calls
 * MeteoUtils.getData and posts or updates the notifications. needRefresh is set at the start of
 * every run and cleared only when a run with a city gets through process, so checkRefresh can
 * repeat a run that threw or found no city. refresh replaces the task to force an immediate run,
 * and finish tears everything down and sets closeProcess.
 */
package fr.alvobex.meteo.notifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;

import fr.alvobex.meteo.notifier.webservice.util.MeteoUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a daemon timer that fetches data for the saved city. It posts two ongoing notifications:
 * FORECAST_ID shows days 1 to 5 and CURRENT_ID shows current conditions. ERROR_ID asks the user to
 * pick a city.
 */
public class BackgroundService extends Service {

	private static final int ERROR_ID = 3;

	private Timer timer;

	private TimerTask timerTask;

	private BackgroundServiceBinder binder;

	private static final int FORECAST_ID = 1;

	private static final int CURRENT_ID = 2;

	/**
	 * Built on the first successful fetch and reused, so later runs only replace ticker, icon,
	 * time and layout while the flags stay set.
	 */
	private Notification notification;

	private Notification notification2;

	private boolean closeProcess = false;

	/**
	 * Stays true after a run that threw or found no saved city, and checkRefresh reruns only in
	 * that state.
	 */
	private boolean needRefresh = false;

	@Override
	public void onStart(Intent intent, int startId) {
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		super.onStart(intent, startId);
	}

	@Override
	public void onCreate() {
		binder = new BackgroundServiceBinder(this);
		// A daemon Timer thread does not keep the process alive, and all tasks run one after
		// another on that single thread.
		timer = new Timer(true);
		scheduleTimer();
	}

	/**
	 * A fresh TimerTask is needed each time because java.util.Timer refuses to schedule a task
	 * that was cancelled or already scheduled.
	 */
	private void initTimerTask() {
		timerTask = new TimerTask() {
			public void run() {
				try {
					needRefresh = true;
					process();
				} catch (Throwable e) {
					needRefresh = true;
					FlurryAgent.onError("service meteonotifier", e.getMessage(), e
							.getClass().toString());
					Log.e("MeteoNotifier", e.getMessage(), e);
				}
			}
		};
	}

	public void scheduleTimer() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// delayRefresh is in hours with a floor of 1. For example, 3 gives a period of 3 * 1000 *
		// 3600 = 10,800,000 ms, and the initial delay of 0 starts the first run at once.
		int refresh = settings.getInt("delayRefresh", 1);
		if (refresh < 1)
			refresh = 1;

		initTimerTask();
		timer.scheduleAtFixedRate(timerTask, 0, refresh * 1000 * 3600);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the timer and both ongoing notifications when the system destroys the service.
		finish();
	}

	@Override
	public IBinder onBind(Intent intent) {

		// After finish sets binder to null, any later bind receives null.
		return binder;
	}

	/**
	 * Preferences are read on every run, so a changed colour, theme or city takes effect on the
	 * next run without rescheduling.
	 */
	private void process() throws Exception {
		Resources res = getResources();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String ville = settings.getString("ville", null);

		int couleur = settings.getInt("couleur", 0);
		int theme = settings.getInt("theme", 0);
		Boolean bold = settings.getBoolean("bold", true);
		Boolean highlight = settings.getBoolean("highlight", false);
		int couleurNotif = settings.getInt("couleurNotif", 0);
		int couleurTexte;
		// couleurNotif picks the text colour of every label in both layouts, and any value outside
		// 0 to 3 falls back to black, the same as 1.
		switch (couleurNotif) {
		case 0:
			couleurTexte = Color.WHITE;
			break;
		case 1:
			couleurTexte = Color.BLACK;
			break;
		case 2:
			couleurTexte = Color.BLUE;
			break;
		case 3:
			couleurTexte = Color.GREEN;
			break;
		default:
			couleurTexte = Color.BLACK;
			break;
		}

		// Without a saved city, only an auto-cancel notification leading to AccueilActivity is
		// posted, and needRefresh stays true.
		if (ville == null) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			int icon = R.drawable.programm;
			CharSequence tickerText = "Infos";
			long when = System.currentTimeMillis();

			Notification notificationErreur = new Notification(icon,
					tickerText, when);
			notificationErreur.flags = Notification.FLAG_AUTO_CANCEL;
			Context context = getApplicationContext();
			CharSequence contentTitle = res.getString(R.string.app_name);
			CharSequence contentText = res.getString(R.string.choix_ville);
			Intent notificationIntent = new Intent(this, AccueilActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			notificationErreur.setLatestEventInfo(context, contentTitle,
					contentText, contentIntent);

			mNotificationManager.notify(ERROR_ID, notificationErreur);
		} else {
			// datas[0] holds current conditions and datas[1] to datas[5] the next five days, so a
			// non-null result needs at least six entries. A shorter array throws below and leaves
			// needRefresh true. A null result posts nothing, leaves the existing notifications as
			// they were and still clears needRefresh.
			Data[] datas = MeteoUtils.getData(ville);
			if (datas != null) {
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

				int icon;

				long when = System.currentTimeMillis();

				if (notification == null) {
					notification = new Notification();
					notification.flags = Notification.FLAG_NO_CLEAR;
					notification.flags |= Notification.FLAG_ONGOING_EVENT;
				}
				// The ticker shows the current temperature with a degree sign, such as "12°".
				notification.tickerText = datas[0].getTemperature() + "°";
				icon = R.drawable.icon;
				try {
					// Looks up the drawable named weathericon_<theme>_<weatherIcon value>, so
					// theme 2 looks up "weathericon_2_" followed by the weatherIcon string.
					icon = res.getIdentifier(
							"fr.alvobex.meteo.notifier:drawable/weathericon_"
									+ theme + "_" + datas[0].getWeatherIcon(), null,
							null);
				} catch (Exception e) {
				}
				// getIdentifier returns 0 when no drawable has that name.
				if (icon == 0)
					icon = R.drawable.icon;
				notification.icon = icon;
				notification.when = when;

				// The highlight preference switches the forecast to a second layout, and the same
				// view ids are filled in either case.
				int layout = R.layout.notif_layout;
				if (highlight)
					layout = R.layout.notif_layout_highlight;

				RemoteViews contentView = new RemoteViews(getPackageName(),
						layout);
				contentView
						.setTextViewText(R.id.tempj1, datas[1].getTemperature());
				contentView
						.setTextViewText(R.id.tempj2, datas[2].getTemperature());
				contentView
						.setTextViewText(R.id.tempj3, datas[3].getTemperature());
				contentView
						.setTextViewText(R.id.tempj4, datas[4].getTemperature());
				contentView
						.setTextViewText(R.id.tempj5, datas[5].getTemperature());

				contentView.setTextColor(R.id.tempj1, couleurTexte);
				contentView.setTextColor(R.id.tempj2, couleurTexte);
				contentView.setTextColor(R.id.tempj3, couleurTexte);
				contentView.setTextColor(R.id.tempj4, couleurTexte);
				contentView.setTextColor(R.id.tempj5, couleurTexte);

				// Resetting before each lookup means a lookup that throws falls back to the app
				// icon rather than keeping the previous day's icon.
				icon = R.drawable.icon;
				try {
					icon = res.getIdentifier(
							"fr.alvobex.meteo.notifier:drawable/weathericon_"
									+ theme + "_" + datas[1].getWeatherIcon(), null,
							null);
				} catch (Exception e) {
				}
				if (icon == 0)
					icon = R.drawable.icon;
				contentView.setImageViewResource(R.id.iconj1, icon);

				icon = R.drawable.icon;
				try {
					icon = res.getIdentifier(
							"fr.alvobex.meteo.notifier:drawable/weathericon_"
									+ theme + "_" + datas[2].getWeatherIcon(), null,
							null);
				} catch (Exception e) {
				}
				if (icon == 0)
					icon = R.drawable.icon;
				contentView.setImageViewResource(R.id.iconj2, icon);

				icon = R.drawable.icon;
				try {
					icon = res.getIdentifier(
							"fr.alvobex.meteo.notifier:drawable/weathericon_"
									+ theme + "_" + datas[3].getWeatherIcon(), null,
							null);
				} catch (Exception e) {
				}
				if (icon == 0)
					icon = R.drawable.icon;
				contentView.setImageViewResource(R.id.iconj3, icon);

				icon = R.drawable.icon;
				try {
					icon = res.getIdentifier(
							"fr.alvobex.meteo.notifier:drawable/weathericon_"
									+ theme + "_" + datas[4].getWeatherIcon(), null,
							null);
				} catch (Exception e) {
				}
				if (icon == 0)
					icon = R.drawable.icon;
				contentView.setImageViewResource(R.id.iconj4, icon);

				icon = R.drawable.icon;
				try {
					icon = res.getIdentifier(
							"fr.alvobex.meteo.notifier:drawable/weathericon_"
									+ theme + "_" + datas[5].getWeatherIcon(), null,
							null);
				} catch (Exception e) {
				}
				if (icon == 0)
					icon = R.drawable.icon;
				contentView.setImageViewResource(R.id.iconj5, icon);

				// This reset also serves the current-conditions icon lookup further down.
				icon = R.drawable.icon;
				contentView.setTextViewText(R.id.jourj1, datas[1].getJour());
				contentView.setTextViewText(R.id.jourj2, datas[2].getJour());
				contentView.setTextViewText(R.id.jourj3, datas[3].getJour());
				contentView.setTextViewText(R.id.jourj4, datas[4].getJour());
				contentView.setTextViewText(R.id.jourj5, datas[5].getJour());

				contentView.setTextColor(R.id.jourj1, couleurTexte);
				contentView.setTextColor(R.id.jourj2, couleurTexte);
				contentView.setTextColor(R.id.jourj3, couleurTexte);
				contentView.setTextColor(R.id.jourj4, couleurTexte);
				contentView.setTextColor(R.id.jourj5, couleurTexte);

				notification.contentView = contentView;

				Intent notificationIntent = new Intent(this,
						AccueilActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						notificationIntent, 0);

				notification.contentIntent = contentIntent;

				// A second ongoing notification for current conditions, reused across runs like
				// the forecast one.
				if (notification2 == null) {
					notification2 = new Notification();
					notification2.flags = Notification.FLAG_NO_CLEAR;
					notification2.flags |= Notification.FLAG_ONGOING_EVENT;
				}
				notification2.tickerText = " ";

				// Builds a drawable name from the current temperature: a leading minus becomes
				// "m", otherwise "t" is prefixed, then "_" and couleur are appended, plus "b" when
				// bold. For example, "-3" with couleur 2 and bold gives "m3_2b", and "15" with
				// couleur 0 and not bold gives "t15_0".
				String img = datas[0].getTemperature();
				if (img.startsWith("-"))
					img = "m" + img.substring(1);
				else
					img = "t" + img;

				img += "_" + couleur;
				if (bold)
					img += "b";

				int resID = res.getIdentifier(
						"fr.alvobex.meteo.notifier:drawable/" + img,
						null, null);
				if (resID == 0)
					resID = R.drawable.icon;
				notification2.icon = resID;
				notification2.when = when;

				RemoteViews contentView2 = new RemoteViews(getPackageName(),
						R.layout.notif_current_layout);
				contentView2.setTextViewText(R.id.tempj0, "Temp. : "
						+ datas[0].getTemperature() + "°");
				// If this lookup throws or finds no drawable, the app icon is used.
				try {
					icon = res.getIdentifier(
							"fr.alvobex.meteo.notifier:drawable/weathericon_"
									+ theme + "_" + datas[0].getWeatherIcon(), null,
							null);
				} catch (Exception e) {
				}
				if (icon == 0)
					icon = R.drawable.icon;
				contentView2.setImageViewResource(R.id.iconj0, icon);
				contentView2.setTextViewText(R.id.jourj0, datas[0].getJour());

				contentView2.setTextViewText(R.id.windj0, res
						.getString(R.string.vent)
						+ " : " + datas[0].getWind());
				contentView2.setTextViewText(R.id.humidityj0, res
						.getString(R.string.humidite)
						+ " : " + datas[0].getHumidity());

				contentView2.setTextColor(R.id.tempj0, couleurTexte);
				contentView2.setTextColor(R.id.jourj0, couleurTexte);
				contentView2.setTextColor(R.id.windj0, couleurTexte);
				contentView2.setTextColor(R.id.humidityj0, couleurTexte);

				notification2.contentView = contentView2;

				// Tapping either notification opens AccueilActivity through the same
				// PendingIntent.
				notification2.contentIntent = contentIntent;
				// A failure to post is only logged, and needRefresh is still cleared below.
				try {
					mNotificationManager.notify(FORECAST_ID, notification);
					mNotificationManager.notify(CURRENT_ID, notification2);
				} catch (Exception e) {
					Log.e("MeteoNitifier", e.getMessage(), e);
				}
			}
			needRefresh = false;
		}
	}

	/**
	 * Cancels the pending task and schedules a new one with no initial delay, so process runs at
	 * once and the period restarts from now using the current delayRefresh. Nothing happens while
	 * timerTask is null.
	 */
	public void refresh() {
		// After finish(), timer is null and scheduleTimer() would fail on it.
		if (closeProcess)
			return;
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
			scheduleTimer();
		}
	}

	/**
	 * Reruns only when the last run threw or found no city; otherwise the regular schedule is left
	 * untouched.
	 */
	public void checkRefresh() {
		if (needRefresh) {
			refresh();
		}
	}

	/**
	 * Drops the binder, stops the timer thread and any queued task, marks the service closed,
	 * stops it and removes the forecast and current notifications. The ERROR_ID notification is
	 * left for the user to dismiss.
	 */
	public void finish() {
		binder = null;
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		closeProcess = true;
		// Stops the started service too, so that reopening the app creates it afresh.
		stopSelf();
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(FORECAST_ID);
		mNotificationManager.cancel(CURRENT_ID);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

}
