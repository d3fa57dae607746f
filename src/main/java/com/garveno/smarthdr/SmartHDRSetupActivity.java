package com.garveno.smarthdr;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Runs data setup only when needed and reports the outcome as RESULT_OK or RESULT_CANCELED before
 * finishing.
 */
public class SmartHDRSetupActivity  extends AppCompatActivity {

private volatile boolean installed;

private void setResultCode(boolean status)
{
	int result = status ? RESULT_OK : RESULT_CANCELED;
	setResult(result, new Intent());
}

protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_smart_hdrsetup);

	final SmartHDRSetupActivity activity = this;
	final SmartHdrSetup setup = new SmartHdrSetup(this);

	// display the app version info
	AppLogger.logInfo("SmartHDR.onCreate()", "app version");
	setup.showAppVersion();

	// When no update is needed the data set is ready: the activity reports success and closes.
	if(setup.needsUpdate() == false) {
		setResultCode(true);
		finish();
		return;
	}

	// running installation
	final Runnable runnable = new Runnable() {
		// Runs on the main thread once setup has finished on a worker thread, so copy and
		// extraction do not block the UI.
		public void run() {
			if(!installed) {

				// exit if installation fails
				Toast.makeText(activity, SmartHDRSetupActivity.this.getString(R.string.generic_setup_error), Toast.LENGTH_LONG).show();
				setResultCode(false);
				activity.finish();
			} else {
				setResultCode(true);
				activity.finish();
			}
		}
	};

	// run the installation after 1000 msec
	new Handler().postDelayed(new Runnable() {
		public void run() {
			new Thread(new Runnable() {
				public void run() {
					// One setup at a time: a screen re-created meanwhile waits, then finds the data set current.
					synchronized (SmartHdrSetup.class) {
						installed = setup.setupData();
					}
					runOnUiThread(runnable);
				}
			}).start();
		}
	}, 1000);
}

/**
 * Back is ignored so setup cannot be left before a result is set.
 */
public void onBackPressed() {
	return;
}
}
