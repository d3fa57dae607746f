/*
 * Names an image a view can show; SmartHDR starts at DefaultImage and switches FXView to
 * CurrentImage.
 */
package com.garveno.smarthdr;

enum ImageType {
	DefaultImage,
	OriginalImage,
	CurrentImage,
	EffectImage
}
