/*
 * Yields "debug_" when BuildConfigUtil reports a debug build and an empty string otherwise.
 */
package com.garveno.smarthdr;

final class DebugPrefix {
	public static String getPrefix() {
		return BuildConfigUtil.isDebug() ? "debug_" : "";
	}
}
