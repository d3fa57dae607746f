/*
 * Marks whether a build is debug or release.
 */
package com.garveno.smarthdr;

enum BuildType {
	BUILD_TYPE_DEBUG,
	BUILD_TYPE_RELEASE
}
