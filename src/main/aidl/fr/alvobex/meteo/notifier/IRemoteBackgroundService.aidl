package fr.alvobex.meteo.notifier;

/** Calls that AccueilActivity and CheckServiceReceiver make on BackgroundService. */
interface IRemoteBackgroundService {
	int getPid();

	void refresh();

	void finish();

	void checkRefresh();
}
