/*
 * Fixes the build type at compile time; as set to RELEASE, isDebug is false and AdMobProvider
 * starts without test devices unless setDebugMode changes that.
 */
package com.garveno.smarthdr;

public final class BuildConfigUtil {
	public static final BuildType buildType = BuildType.BUILD_TYPE_RELEASE;

	public static boolean isDebug() {
		return buildType == BuildType.BUILD_TYPE_DEBUG;
	}
	
	public static BuildType getBuildType() {
		return BuildConfigUtil.buildType;
	}
}
