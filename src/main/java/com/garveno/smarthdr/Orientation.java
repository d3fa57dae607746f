/*
 * Screen orientation, compared by SmartHDR to choose its layout.
 */
package com.garveno.smarthdr;

enum Orientation {
	PORTRAIT,
	LANDSCAPE
}
