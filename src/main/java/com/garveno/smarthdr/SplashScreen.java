/*
 * Shows the installed version for 1.5 seconds, then sets the privacy_accepted preference, opens
 * Import and finishes. The label joins major, minor and versionCode, so 2, 1 and 57 read "version
 * 2.1.57".
 */
package com.garveno.smarthdr;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class SplashScreen extends AppCompatActivity {
	private final long splashDelayMillis = 1500;
	private final Handler handler = new Handler();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		AppVersion version = AppVersionUtils.readInstalledVersion(this);
		TextView version_text = (TextView)findViewById(R.id.fullscreen_content2);
		version_text.setText("version " + version.major + "." + version.minor + "." + version.versionCode);
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}

	protected void onResume() {
		super.onResume();

		final SplashScreen splash = this;
		// This is posted from onResume and cancelled in onPause, so only the last resume starts
		// the next screen. The splash finishes itself after starting it.
		handler.postDelayed(new Runnable() {
				public void run() {

					// mark the privacy policy as accepted
					AppUtils.putBooleanPreference(splash, "privacy_accepted", true);
					boolean acceptedPrivacy = true;

					if (!acceptedPrivacy) {
						Intent intent = new Intent();
						intent.setClass(SplashScreen.this, PrivacyActivity.class);

						startActivity(intent);
						finish();

					} else {
						Intent intent = new Intent().setClass(SplashScreen.this, Import.class);
						startActivity(intent);
						finish();
					}
				}
			}, splashDelayMillis);
	}

	protected void onPause() {
		super.onPause();
		// Passing null removes every pending runnable and message on this handler, including the
		// delayed start.
		handler.removeCallbacksAndMessages(null);
	}
}
