/*
 * Runs SmartHdrSetup.setupData on a background thread and then notifies the SplashListener on the
 * main thread.
 */
package com.garveno.smarthdr;

import android.os.AsyncTask;

/**
 * Runs the data setup off the main thread, then calls the listener.
 */
class InstallTask extends AsyncTask<Void, Void, Boolean> {
	private final SplashListener listener;
	private final SmartHdrSetup checker;

	InstallTask(SplashListener listener, SmartHdrSetup checker) {
		this.listener = listener;
		this.checker = checker;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return checker.setupData();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The listener is told only that the task ended; the setupData result is not passed on.
		listener.onPostExecute();
	}
}
