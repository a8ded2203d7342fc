/*
 * Sets Main.isServiceRunning from onCreate until onDestroy and does nothing else. START_STICKY
 * asks the system to recreate the service after its process is killed, and onBind returns null, so
 * the service can only be started, not bound.
 */
package com.ixdalia.SlideOnDesk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the setting run_service is on (action com.ixdalia.SlideOnDesk.DESKTOP_SERVICE),
 * keeping the launcher's process alive; Main.isServiceRunning tells whether it runs.
 */
public class DesktopService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		((Main) getApplication()).isServiceRunning = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		((Main) getApplication()).isServiceRunning = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
