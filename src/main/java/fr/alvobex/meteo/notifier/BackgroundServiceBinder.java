/*
 * Exposes BackgroundService through IRemoteBackgroundService by forwarding refresh, finish and
 * checkRefresh to the service given at construction. getPid answers with the id of the process the
 * binder runs in.
 */
package fr.alvobex.meteo.notifier;

import android.os.RemoteException;

public class BackgroundServiceBinder extends IRemoteBackgroundService.Stub {

	private BackgroundService service = null;

	public BackgroundServiceBinder(BackgroundService service) {
		this.service = service;
	}

	@Override
	public int getPid() throws RemoteException {
		return android.os.Process.myPid();
	}

	@Override
	public void refresh() throws RemoteException {
		service.refresh();
	}

	@Override
	public void finish() throws RemoteException {
		service.finish();
	}

	@Override
	public void checkRefresh() throws RemoteException {
		service.checkRefresh();

	}

}
