/*
 * Static JNI bindings to a native image-processing engine that holds the loaded image, its edited
 * and effect versions, undo history and export pipeline. Every method except mimeTypes is native,
 * so calls work only after the library backing them is loaded. FXView uses the image-size,
 * region-render and rendering-filter calls to draw and pan.
 */
package com.garveno.smarthdr;

import android.graphics.Bitmap;

public class ImageLib
{
    /**
     * MIME types listed as strings; SetImageFromFile takes a MIME type argument.
     */
    public static String[] mimeTypes = { "image/jpeg", "image/jpg", "image/png" };

    public static native int GetOpenMPMaxThreads();

    public static native boolean InitializeLibrary(SmartHDR activity, String cacheabledir);
    public static native boolean ResetLibrary();
    public static native boolean IsInitialized();

    public static native boolean SetImageFromFile(String fileName, String fileMIMEType, int maxImageDimension);
    public static native boolean SetImageFromFile2(String fileName, String fileMIMEType, int maxImageDimension, int rotation, float brightness,float contrast, float saturation, float gamma);
    public static native boolean SaveCurrentImage(String outputFileName, int effectMinimumMPs);

    public static native boolean IsEffectImageAvailable();
    public static native boolean IsEffectRunning();
    /**
     * Writes the effect result into bmp at outputWidth x outputHeight. FXView passes its view size
     * with offsets in image pixels and the zoom, and treats false as a fallback signal.
     */
    public static native boolean GetEffectImageRegion(float dx, float dy, float zoom, Bitmap bmp, int outputWidth, int outputHeight, int quality);
    public static native boolean SaveEffectImage(String outputFileName, int effectMinimumMPs);
    public static native boolean IsCurrentImageAvailable();
    /**
     * Same contract as GetEffectImageRegion, for the current image; FXView uses it as the fallback
     * when no effect image renders.
     */
    public static native boolean GetCurrentImageRegion(float dx, float dy, float zoom, Bitmap bmp, int outputWidth, int outputHeight, int quality);

    /**
     * Like the region calls above with an extra leading type; FXView passes 0 for the original
     * image.
     */
    public static native boolean GetImageRegion(int type, float dx, float dy, float zoom, Bitmap bmp, int outputWidth, int outputHeight, int quality);

    public static native int GetSelectedImageSlot();

    /**
     * FXView divides the bitmap size by these dimensions to get its image-to-view scale, so they
     * must be non-zero while the view renders.
     */
    public static native int GetImageWidth();
    public static native int GetImageHeight();
    public static native int GetOriginalImageWidth();
    public static native int GetOriginalImageHeight();
    public static native int GetImageSequenceSize();

    public static native boolean EB(boolean mode);
    public static native boolean GetEB();

    public static native boolean ApplyEffect(Bitmap bmp, String category, String shader_name, float params_x, float params_y, float params_z, float params_w);
    public static native boolean GetSelectedImageThumbnail(Bitmap bmp);
    public static native int GetSelectedImageThumbnailWidth();
    public static native int GetSelectedImageThumbnailHeight();
    public static native void PrintStackedEffects();

    public static native boolean Undo();
    public static native boolean Redo();
    public static native boolean MakeCurrentFXActive();
    public static native boolean StopCurrentProcessing();

    public static native boolean StartExport(int width, int height);
    public static native void StopExport();
    public static native boolean IsExporting();
    public static native boolean IsExportingImmediate(int width, int height);

    public static native int GetImageLuminosity();
    public static native int ExportExecuteNextEffect();
    public static native boolean ExportHasNextEffect();
    public static native String GetCurrentExportEffectCategory();
    public static native String GetCurrentExportEffectName();
    public static native boolean IsExportImageAvailable();
    public static native boolean SaveExportImage(String outputFileName, int effectMinimumMPs);
    public static native void RestartImageProcessors();
    public static native int GetExportedImageWidth();
    public static native int GetExportedImageHeight();

    public static native boolean DecodeAssets(String apkName, String outputdir, String lookuptableDir);

    public static native boolean SetImageProcessorParams(float texturePercent, int refinementRadius);
    public static native int GetMaxImageResolution();

    /**
     * FXView sets 0 while panning, pinching or flinging and 2 once the image is at rest.
     */
    public static native boolean SetRenderingFilter(int filtermode);
    public static native boolean SetHDREngineQuality(int quality);
}
