/*
 * Holds a major.minor version and a version code, each -1 until set, and orders two versions.
 */
package com.garveno.smarthdr;

class AppVersion {
	int major = -1;
	int minor = -1;
	int versionCode = -1;

	/** Compares major, then minor, then (when checkVersionCode is true) the version code. */
	boolean isNewerThan(AppVersion other, boolean checkVersionCode) {
		if (major != other.major)
			return major > other.major;
		if (minor != other.minor)
			return minor > other.minor;
		// Same major and minor: 1.2 with code 7 against 1.2 with code 5 is newer only when
		// checkVersionCode is true.
		return checkVersionCode && versionCode > other.versionCode;
	}
}
