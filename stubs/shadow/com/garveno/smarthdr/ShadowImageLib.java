// Stand-in for the native image engine libsmarthdr behind ImageLib: a Robolectric shadow that does the
// work in plain Java on Android bitmaps. Effects are simple colour/tone operations (a tint picked by
// category and effect name, then contrast, saturation and brightness from the four parameters); it is
// not the real renderer. Images need Robolectric's NATIVE graphics mode to hold real pixels.
package com.garveno.smarthdr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Keeps all its state in static fields. SetImageFromFile2 puts the decoded image in slot 0 of
 * stack. ApplyEffect filters the selected slot into effect and leaves stack alone;
 * MakeCurrentFXActive then drops the undone slots above selected and pushes effect on top, so Undo
 * and Redo only move selected. StartExport reloads the file at the asked size, and each
 * ExportExecuteNextEffect call replays the next slot from 1 up to selected. StopCurrentProcessing
 * sets stop, which filter checks between its eight bands on stoppable calls, and ResetLibrary
 * clears everything.
 */
@DoNotInstrument
@Implements(value = ImageLib.class, isInAndroidSdk = false)
public class ShadowImageLib {
    static final int MAX_RESOLUTION = 16000000, THUMB_SIDE = 256, BANDS = 8;

    /** One image of the stack: slot 0 is the loaded image, each later slot one kept effect on top. */
    static class Slot {
        String category, name;
        float[] p;
        Bitmap image;
        Slot(String category, String name, float[] p, Bitmap image) {
            this.category = category; this.name = name; this.p = p; this.image = image;
        }
    }

    static boolean initialized, eb;
    static String dataDir;
    static int filterMode = 2, hdrQuality = 1, refinementRadius;
    static float texturePercent;
    static String file;
    static int origW, origH, loadRot;
    static float[] loadAdj;
    static final List<Slot> stack = new ArrayList<>();
    static int selected;
    static volatile Slot effect;
    static volatile boolean running, stop, exporting;
    static Bitmap exportImage;
    static int exportNext;

    @Implementation protected static int GetOpenMPMaxThreads() { return Runtime.getRuntime().availableProcessors(); }

    @Implementation protected static boolean InitializeLibrary(SmartHDR activity, String dir) {
        dataDir = dir;
        initialized = true;
        return true;
    }

    @Implementation protected static boolean ResetLibrary() {
        stack.clear();
        selected = 0;
        effect = null;
        exportImage = null;
        exporting = running = stop = initialized = false;
        file = null;
        origW = origH = 0;
        return true;
    }

    @Implementation protected static boolean IsInitialized() { return initialized; }

    @Implementation protected static boolean SetImageFromFile(String fileName, String mime, int maxDim) {
        return SetImageFromFile2(fileName, mime, maxDim, 0, 0f, 0f, 0f, 0f);
    }

    /** Adjustments: 0 leaves the image as it is (see adjust()); rotation in degrees. */
    @Implementation protected static boolean SetImageFromFile2(String fileName, String mime, int maxDim, int rotation,
                                                              float brightness, float contrast, float saturation, float gamma) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return false;
        float[] adj = { brightness, contrast, saturation, gamma };
        Bitmap img = load(fileName, maxDim, rotation, adj);
        if (img == null) return false;
        boolean turned = rotation % 180 != 0;
        origW = turned ? o.outHeight : o.outWidth;
        origH = turned ? o.outWidth : o.outHeight;
        file = fileName;
        loadRot = rotation;
        loadAdj = adj;
        stack.clear();
        stack.add(new Slot("", "", null, img));
        selected = 0;
        effect = null;
        exportImage = null;
        return true;
    }

    /** Decodes, scales so no side passes maxDim (no cap when maxDim <= 0), rotates and adjusts. */
    static Bitmap load(String fileName, int maxDim, int rotation, float[] adj) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, o);
        int side = Math.max(o.outWidth, o.outHeight);
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (maxDim > 0 && side / (o.inSampleSize * 2) >= maxDim) o.inSampleSize *= 2;
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap b = BitmapFactory.decodeFile(fileName, o);
        if (b == null) return null;
        Matrix m = new Matrix();
        float scale = Math.max(b.getWidth(), b.getHeight()) > maxDim && maxDim > 0
                ? (float) maxDim / Math.max(b.getWidth(), b.getHeight()) : 1f;
        m.postScale(scale, scale);
        m.postRotate(rotation);
        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        ColorMatrix cm = new ColorMatrix();
        adjust(cm, adj[1], adj[2], adj[0]);
        b = filter(b, cm, false);
        if (b != null && adj[3] != 0f) {
            // gamma: out = in ^ (1 / (1 + f(gamma)))
            int[] lut = new int[256];
            double e = 1.0 / (1.0 + f(adj[3]));
            for (int i = 0; i < 256; i++) lut[i] = (int) Math.round(255.0 * Math.pow(i / 255.0, e));
            int[] px = new int[b.getWidth() * b.getHeight()];
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            for (int i = 0; i < px.length; i++) {
                int c = px[i];
                px[i] = (c & 0xff000000) | lut[(c >> 16) & 0xff] << 16 | lut[(c >> 8) & 0xff] << 8 | lut[c & 0xff];
            }
            b.setPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        }
        return b;
    }

    /** Maps any parameter value into (-1, 1), keeping its order: 0 stays 0. */
    static float f(float x) { return x / (10f + Math.abs(x)); }

    /** contrast around mid grey, then saturation, then brightness; 0 leaves each unchanged. */
    static void adjust(ColorMatrix cm, float contrast, float saturation, float brightness) {
        ColorMatrix s = new ColorMatrix();
        s.setSaturation(1f + f(saturation));
        cm.postConcat(s);
        float c = 1f + f(contrast), off = 128f * (1f - c) + 64f * f(brightness);
        cm.postConcat(new ColorMatrix(new float[] { c, 0, 0, 0, off, 0, c, 0, 0, off, 0, 0, c, 0, off, 0, 0, 0, 1, 0 }));
    }

    /**
     * The effect: a tint picked from category and name (applied on the luminance, mixed in by
     * strength p[0]), then contrast p[1], saturation p[2] and brightness p[3].
     */
    static ColorMatrix effectMatrix(String category, String name, float[] p) {
        int h = (category + "/" + name).hashCode();
        h ^= h >>> 16; h *= 0x85ebca6b; h ^= h >>> 13; h *= 0xc2b2ae35; h ^= h >>> 16;
        long bits = (h & 0xffffffffL) * 0x9E3779B97F4A7C15L;
        float[] t = new float[3];
        for (int i = 0; i < 3; i++) t[i] = 0.4f + ((bits >>> (i * 21)) & 0x1fffff) / (float) 0x1fffff;
        float k = 0.5f + 0.5f * f(p[0]);
        float[] m = new float[20];
        for (int r = 0; r < 3; r++) {
            m[r * 5] = k * t[r] * 0.299f;
            m[r * 5 + 1] = k * t[r] * 0.587f;
            m[r * 5 + 2] = k * t[r] * 0.114f;
            m[r * 5 + r] += 1f - k;
        }
        m[18] = 1f;
        ColorMatrix cm = new ColorMatrix(m);
        adjust(cm, p[1], p[2], p[3]);
        return cm;
    }

    /** Draws src through cm into a new bitmap in bands; null when stoppable and a stop was asked for. */
    static Bitmap filter(Bitmap src, ColorMatrix cm, boolean stoppable) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        for (int i = 0; i < BANDS; i++) {
            if (stoppable && stop) return null;
            c.save();
            c.clipRect(0, src.getHeight() * i / BANDS, src.getWidth(), src.getHeight() * (i + 1) / BANDS);
            c.drawBitmap(src, 0, 0, paint);
            c.restore();
        }
        return out;
    }

    static Bitmap current() { return stack.isEmpty() ? null : stack.get(selected).image; }

    /** Fits image into bmp at w x h: offset (dx, dy) in image pixels from the centre, zoom over the fit scale. */
    static boolean draw(Bitmap image, float dx, float dy, float zoom, Bitmap bmp, int w, int h) {
        if (image == null || bmp == null) return false;
        float s = zoom * Math.min((float) w / image.getWidth(), (float) h / image.getHeight());
        Matrix m = new Matrix();
        m.postTranslate(-(image.getWidth() / 2f + dx), -(image.getHeight() / 2f + dy));
        m.postScale(s, s);
        m.postTranslate(w / 2f, h / 2f);
        bmp.eraseColor(0);
        Canvas c = new Canvas(bmp);
        c.clipRect(0, 0, w, h);
        Paint paint = new Paint();
        paint.setFilterBitmap(filterMode != 0);
        c.drawBitmap(image, m, paint);
        return true;
    }

    static boolean save(Bitmap b, String path, int type) {
        if (b == null) return false;
        try (OutputStream os = new FileOutputStream(path)) {
            return b.compress(type == 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, os);
        } catch (Exception e) {
            return false;
        }
    }

    /** type 0 writes JPEG, any other PNG (the name of the int in ImageLib aside, Export passes the type). */
    @Implementation protected static boolean SaveCurrentImage(String path, int type) { return save(current(), path, type); }

    @Implementation protected static boolean IsEffectImageAvailable() { return effect != null; }

    @Implementation protected static boolean GetEffectImageRegion(float dx, float dy, float zoom, Bitmap bmp, int w, int h, int quality) {
        return GetImageRegion(2, dx, dy, zoom, bmp, w, h, quality);
    }

    @Implementation protected static boolean SaveEffectImage(String path, int type) {
        Slot e = effect;
        return save(e == null ? null : e.image, path, type);
    }

    @Implementation protected static boolean IsCurrentImageAvailable() { return current() != null; }

    @Implementation protected static boolean GetCurrentImageRegion(float dx, float dy, float zoom, Bitmap bmp, int w, int h, int quality) {
        return GetImageRegion(1, dx, dy, zoom, bmp, w, h, quality);
    }

    /** type 0: the loaded image, 1: the current (selected) image, 2: the effect image. */
    @Implementation protected static boolean GetImageRegion(int type, float dx, float dy, float zoom, Bitmap bmp, int w, int h, int quality) {
        Slot e = effect;
        Bitmap img = type == 0 ? (stack.isEmpty() ? null : stack.get(0).image) : type == 1 ? current() : e == null ? null : e.image;
        return draw(img, dx, dy, zoom, bmp, w, h);
    }

    @Implementation protected static int GetSelectedImageSlot() { return selected; }
    @Implementation protected static int GetImageWidth() { return current() == null ? 0 : current().getWidth(); }
    @Implementation protected static int GetImageHeight() { return current() == null ? 0 : current().getHeight(); }
    @Implementation protected static int GetOriginalImageWidth() { return origW; }
    @Implementation protected static int GetOriginalImageHeight() { return origH; }
    @Implementation protected static int GetImageSequenceSize() { return stack.size(); }

    @Implementation protected static boolean EB(boolean mode) { eb = mode; return true; }
    @Implementation protected static boolean GetEB() { return eb; }

    /** Builds the effect image from the current image and fills bmp with all of it; false when stopped or no image. */
    @Implementation protected static boolean ApplyEffect(Bitmap bmp, String category, String name, float p1, float p2, float p3, float p4) {
        Bitmap src = current();
        if (src == null) return false;
        running = true;
        stop = false;
        try {
            float[] p = { p1, p2, p3, p4 };
            Bitmap out = filter(src, effectMatrix(category, name, p), true);
            if (out == null) return false;
            effect = new Slot(category, name, p, out);
            if (bmp != null) draw(out, 0, 0, 1, bmp, bmp.getWidth(), bmp.getHeight());
            return true;
        } finally {
            running = false;
        }
    }

    @Implementation protected static boolean IsEffectRunning() { return running; }

    @Implementation protected static boolean GetSelectedImageThumbnail(Bitmap bmp) {
        return draw(current(), 0, 0, 1, bmp, bmp.getWidth(), bmp.getHeight());
    }

    static int thumbSide(boolean width) {
        Bitmap c = current();
        if (c == null) return 0;
        float s = Math.min(1f, (float) THUMB_SIDE / Math.max(c.getWidth(), c.getHeight()));
        return Math.max(1, Math.round((width ? c.getWidth() : c.getHeight()) * s));
    }

    @Implementation protected static int GetSelectedImageThumbnailWidth() { return thumbSide(true); }
    @Implementation protected static int GetSelectedImageThumbnailHeight() { return thumbSide(false); }

    @Implementation protected static void PrintStackedEffects() {
        for (int i = 1; i < stack.size(); i++) {
            Slot s = stack.get(i);
            Log.i("ImageLib", (i == selected ? "* " : "  ") + i + " " + s.category + "/" + s.name + " "
                    + s.p[0] + " " + s.p[1] + " " + s.p[2] + " " + s.p[3]);
        }
    }

    @Implementation protected static boolean Undo() {
        if (selected == 0) return false;
        selected--;
        effect = null;
        return true;
    }

    @Implementation protected static boolean Redo() {
        if (selected >= stack.size() - 1) return false;
        selected++;
        effect = null;
        return true;
    }

    /** Keeps the effect image as the new current image; slots above the selected one (undone) are dropped. */
    @Implementation protected static boolean MakeCurrentFXActive() {
        Slot e = effect;
        if (e == null) return false;
        while (stack.size() > selected + 1) stack.remove(stack.size() - 1);
        stack.add(e);
        selected++;
        effect = null;
        return true;
    }

    @Implementation protected static boolean StopCurrentProcessing() {
        stop = true;
        return true;
    }

    /** Loads the file again at w x h (rotation and adjustments as loaded); the kept effects then run one by one. */
    @Implementation protected static boolean StartExport(int w, int h) {
        if (file == null || w <= 0 || h <= 0) return false;
        stop = false;
        Bitmap b = load(file, Math.max(w, h), loadRot, loadAdj);
        if (b == null) return false;
        exportImage = Bitmap.createScaledBitmap(b, w, h, true);
        exportNext = 1;
        exporting = true;
        return true;
    }

    @Implementation protected static void StopExport() { exporting = false; }
    @Implementation protected static boolean IsExporting() { return exporting; }

    /** Immediate when the export is no larger than the working image. */
    @Implementation protected static boolean IsExportingImmediate(int w, int h) {
        return (long) w * h <= (long) GetImageWidth() * GetImageHeight();
    }

    /** Mean luminance (0..255) of the current image, 0 without one. */
    @Implementation protected static int GetImageLuminosity() {
        Bitmap c = current();
        if (c == null) return 0;
        Bitmap s = Bitmap.createScaledBitmap(c, 16, 16, true);
        int[] px = new int[256];
        s.getPixels(px, 0, 16, 0, 0, 16, 16);
        long sum = 0;
        for (int p : px) sum += (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
        return (int) (sum / px.length);
    }

    /** 1 done, 0 failed or stopped: the export loop then reports failure and ends the export with StopExport. */
    @Implementation protected static int ExportExecuteNextEffect() {
        if (!ExportHasNextEffect() || exportImage == null) return 0;
        Slot s = stack.get(exportNext);
        Bitmap out = stop ? null : filter(exportImage, effectMatrix(s.category, s.name, s.p), true);
        if (out == null) return 0;
        exportImage = out;
        exportNext++;
        return 1;
    }

    @Implementation protected static boolean ExportHasNextEffect() { return exporting && exportNext <= selected; }

    @Implementation protected static String GetCurrentExportEffectCategory() {
        return ExportHasNextEffect() ? stack.get(exportNext).category : "";
    }

    @Implementation protected static String GetCurrentExportEffectName() {
        return ExportHasNextEffect() ? stack.get(exportNext).name : "";
    }

    @Implementation protected static boolean IsExportImageAvailable() { return exportImage != null; }
    @Implementation protected static boolean SaveExportImage(String path, int type) { return save(exportImage, path, type); }
    @Implementation protected static void RestartImageProcessors() { }
    @Implementation protected static int GetExportedImageWidth() { return exportImage == null ? 0 : exportImage.getWidth(); }
    @Implementation protected static int GetExportedImageHeight() { return exportImage == null ? 0 : exportImage.getHeight(); }

    /** Unpacks dir/zipName into outDir (SmartHdrSetup's call); false when the zip can't be read or written out. */
    @Implementation protected static boolean DecodeAssets(String dir, String zipName, String outDir) {
        File out = new File(outDir);
        byte[] buf = new byte[8192];
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(new File(dir, zipName)))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                File f = new File(out, e.getName());
                if (!f.getCanonicalPath().startsWith(out.getCanonicalPath() + File.separator)) return false;
                if (e.isDirectory()) { f.mkdirs(); continue; }
                f.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(f)) {
                    for (int n; (n = zin.read(buf)) > 0; ) os.write(buf, 0, n);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation protected static boolean SetImageProcessorParams(float percent, int radius) {
        texturePercent = percent;
        refinementRadius = radius;
        return true;
    }

    @Implementation protected static int GetMaxImageResolution() { return MAX_RESOLUTION; }
    @Implementation protected static boolean SetRenderingFilter(int mode) { filterMode = mode; return true; }
    @Implementation protected static boolean SetHDREngineQuality(int quality) { hdrQuality = quality; return true; }
}
