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

private void setResultCode(boolean status)
{
	int result = status ? RESULT_OK : RESULT_CANCELED;
	Intent intent = new Intent();
	setResult(result, intent);
}

protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_smart_hdrsetup);

	final SmartHDRSetupActivity activity = this;
	final SmartHdrSetup setup = new SmartHdrSetup(this);

	// display the app version info
	AppLogger.logInfo("SmartHDR.onCreate()", "app version");
	setup.showAppVersion();

	// When no update is needed the activity stays open and sets no result.
	if(setup.needsUpdate() == false)
		return;

	// running installation
	final Runnable runnable = new Runnable() {
		// The Handler is created in onCreate, so this runs on the main thread and setup blocks the
		// UI while it works.
		public void run() {
			if(!setup.setupData()) {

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
	new Handler().postDelayed(runnable, 1000);
}

/**
 * Back is ignored so setup cannot be left before a result is set.
 */
public void onBackPressed() {
	return;
}
}
