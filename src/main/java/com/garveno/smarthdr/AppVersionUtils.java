/*
 * Reads the app version from two places, the installed package and the default shared preferences,
 * into AppVersion objects that callers can compare with isNewerThan, and formats a version as
 * text.
 */
package com.garveno.smarthdr;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

class AppVersionUtils {
	/** The version in the package info: versionName "major.minor" and versionCode. */
	static AppVersion readInstalledVersion(Context context) {
		AppVersion version = new AppVersion();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// A versionName of "3.2" gives major 3 and minor 2; any further dotted parts are
			// ignored.
			String[] names = info.versionName.split("\\.");
			version.major = Integer.parseInt(names[0]);
			version.minor = Integer.parseInt(names[1]);
			version.versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// On this failure every part stays at -1, as AppVersion starts them.
			AppLogger.logInfo("AppVersionUtils.readInstalledVersion()", e.toString());
		}
		return version;
	}

	/** The version whose data set was installed last; -1 in each part when none was. */
	static AppVersion loadSavedVersion(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AppVersion version = new AppVersion();
		version.major = prefs.getInt("app_version_major", -1);
		version.minor = prefs.getInt("app_version_minor", -1);
		version.versionCode = prefs.getInt("app_version_code", -1);
		return version;
	}

	static String formatVersion(AppVersion version) {
		// Prints all three parts, for example 3.2.15; a version that was never set prints
		// -1.-1.-1.
		return version.major + "." + version.minor + "." + version.versionCode;
	}
}
