/*
 * Robolectric tests for the export flow, from SmartHDR's export dialog through the Export screen.
 * Async tasks are queued by a custom executor, so each test decides whether a task runs inline or
 * on a worker thread while the main looper is drained. The tests check size choices, progress,
 * stopping, the HD unlock switch, saving to an album with a media-store row and sharing through
 * the file provider. They also check that createUniqueFilePath takes the first free numbered name.
 */
package com.garveno.smarthdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 6 and 7: the export dialog with its task fragment, then the Export screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    private Application app;
    // async tasks wait here, so each test runs them when and where it wants
    private final ArrayList<Runnable> tasks = new ArrayList<Runnable>();

    @Before
    public void setUp() throws Exception {
        // Runs through FileProvider's private static cache of path roots, which otherwise holds
        // paths from an earlier test's folders.
        app = RuntimeEnvironment.getApplication();
        // Each test has new app folders: FileProvider must not keep the roots of an earlier test.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Every AsyncTask is queued in tasks instead of run; tests then take tasks.remove(0) in
        // start order.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                tasks.add(r);
            }
        });
        SetupTest.runSetup();
    }

    private static void idle() {
        // Ten milliseconds of virtual time is enough to deliver anything posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** SmartHDR on a w x h photo, with the first `kept` effects of the first category applied and kept. */
    private SmartHDR editor(int w, int h, int kept) throws Exception {
        File file = new File(app.getFilesDir(), "photo.jpg");
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A uniform color means every pixel, and any thumbnail pixel, should carry the same value
        // after the effects.
        bmp.eraseColor(Color.rgb(180, 120, 60));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SmartHDR a = Robolectric.buildActivity(SmartHDR.class, new Intent(app, SmartHDR.class)
                .putExtra("image_uri", Uri.fromFile(file).toString())).setup().get();
        idle();
        // Each round selects effect i, applies it, runs its queued task inline, then keeps the
        // result; the selected slot then equals kept.
        for (int i = 0; i < kept; i++) {
            a.effectList.setSelection(i);
            idle();
            a.findViewById(R.id.apply_btn).performClick();
            idle();
            tasks.remove(0).run();
            idle();
            a.findViewById(R.id.keep_btn).performClick();
        }
        assertEquals(kept, ImageLib.GetSelectedImageSlot());
        return a;
    }

    private static ExportDialogPreview openDialog(SmartHDR a) {
        a.findViewById(R.id.export_btn).performClick();
        idle();
        return (ExportDialogPreview) a.getSupportFragmentManager().findFragmentByTag("ExportDialogPreview");
    }

    @Test
    public void dialogExportsWithProgressThenOpensExport() throws Exception {
        SmartHDR a = editor(600, 400, 2);
        // The progress line ends with the effect name plus "...", so these are the two possible
        // endings.
        String fx1 = a.effectList.getItemAtPosition(0) + "...", fx2 = a.effectList.getItemAtPosition(1) + "...";
        ExportDialogPreview d = openDialog(a);
        View v = d.getView();
        Spinner list = (Spinner) v.findViewById(R.id.ir_list);
        // up to 5 MP the full size is offered first
        assertEquals("100%", list.getSelectedItem().toString());
        assertEquals("600 x 400", text(v, R.id.image_resolution));
        list.setSelection(2);
        idle();
        assertEquals("50%", list.getSelectedItem().toString());
        assertEquals("424 x 282", text(v, R.id.image_resolution));

        final List<String> progress = new ArrayList<String>();
        ((TextView) v.findViewById(R.id.effect_name)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                progress.add(s.toString());
            }
        });
        v.findViewById(R.id.ok_btn).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.exporting_progress).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.start_exporting_layout).getVisibility());
        // While exporting, the options are hidden and the dialog cannot be cancelled.
        assertFalse(d.isCancelable());

        // The export runs on a real thread while the main looper is drained, so progress posted
        // from the worker reaches the text view during the run.
        Thread worker = new Thread(tasks.remove(0));
        worker.start();
        while (worker.isAlive())
            idle();
        idle();
        // one line per stacked effect; the index shown is the one the task holds on delivery
        assertEquals(2, progress.size());
        for (String line : progress)
            assertTrue(line, line.matches("Processing [1-3]/2 : .*") && (line.endsWith(fx1) || line.endsWith(fx2)));

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Export.class.getName(), next.getComponent().getClassName());
        // Export is started with SmartHDR's image URI as its data, and the exported size is the
        // chosen 50% size.
        assertEquals(a.imageUri, next.getData());
        assertEquals(424, ImageLib.GetExportedImageWidth());
        assertEquals(282, ImageLib.GetExportedImageHeight());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("ExportDialogPreview"));
    }

    @Test
    public void stopEndsARunningExportInTheOptions() throws Exception {
        SmartHDR a = editor(2400, 1800, 3);
        ExportDialogPreview d = openDialog(a);
        View v = d.getView();
        v.findViewById(R.id.ok_btn).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.stop_exporting).getVisibility());
        Thread worker = new Thread(tasks.remove(0));
        worker.start();
        // Spins until the native export has begun, or the worker has ended, before pressing stop,
        // so the stop hits a running export.
        while (!ImageLib.IsExporting() && worker.isAlive())
            Thread.yield();
        v.findViewById(R.id.stop_exporting).performClick();
        // join before idle ensures the task's result is posted before the main looper delivers it.
        worker.join();
        idle();
        // the export ended in the options, not in the Export screen
        assertFalse(ImageLib.IsExporting());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(View.VISIBLE, v.findViewById(R.id.start_exporting_layout).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.image_size).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.stop_exporting).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.exporting_progress).getVisibility());
        assertTrue(d.isCancelable());

        // the next export runs every kept effect
        v.findViewById(R.id.ok_btn).performClick();
        // Runs inline this time, so the export completes without a stop.
        tasks.remove(0).run();
        idle();
        assertEquals(Export.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Bitmap current = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ImageLib.GetSelectedImageThumbnail(current);
        File exported = new File(app.getCacheDir(), "exported.png");
        // The pixel at the image center (1200, 900) is compared with the thumbnail center (4, 4),
        // within 3 per channel, to show the export applied the same kept effects.
        assertTrue(ImageLib.SaveExportImage(exported.getPath(), 1));
        int want = current.getPixel(4, 4), got = BitmapFactory.decodeFile(exported.getPath()).getPixel(1200, 900);
        assertEquals(Color.red(want), Color.red(got), 3);
        assertEquals(Color.green(want), Color.green(got), 3);
        assertEquals(Color.blue(want), Color.blue(got), 3);
    }

    @Test
    public void largePhotosAreOfferedAtTheirOwnSizeFromOneCopy() throws Exception {
        // 20 MP: 100% is ImageLib's 16 MP cap in the photo's ratio
        ExportDialogPreview d = openDialog(editor(5000, 4000, 0));
        ((Spinner) d.getView().findViewById(R.id.ir_list)).setSelection(0);
        idle();
        // 16,000,000 pixels at 5:4 gives sides of sqrt(16e6*1.25)=4472.1 and
        // sqrt(16e6/1.25)=3577.7, truncated to 4472 x 3577.
        assertEquals("4472 x 3577", text(d.getView(), R.id.image_resolution));
        // a second start replaces the copy of the photo that SmartHDR hands to ImageLib
        editor(60, 40, 0);
        // After the second start, the cache folder holds one file, not one per start.
        assertEquals(1, new File(app.getFilesDir(), app.getString(R.string.image_cache)).list().length);
    }

    @Test
    public void hdSwitchOpensTheProductPageUntilUnlocked() throws Exception {
        SmartHDR a = editor(600, 400, 0);
        ExportDialogPreview d = openDialog(a);
        SwitchCompat hd = (SwitchCompat) d.getView().findViewById(R.id.hd_switch);
        assertEquals(View.VISIBLE, hd.getVisibility());
        hd.performClick();
        // The switch does not turn on while locked; the click only opens the product page, which
        // gets product_page 0.
        assertFalse(hd.isChecked());
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(0, page.getIntExtra("product_page", -1));

        d.dismiss();
        idle();
        // Registering the unlock item hides the switch in a new dialog.
        RegisterManager.getInstance(app).registerItem("com.garveno.smarthdr.unlock_app");
        assertEquals(View.GONE, openDialog(a).getView().findViewById(R.id.hd_switch).getVisibility());
    }

    @Test
    public void defaultResolutionAndTargetSizeFollowThePixelCount() throws Exception {
        // 12 MP: the entry nearest to 5 MP is 50%
        ExportDialogPreview d = openDialog(editor(4000, 3000, 0));
        // 12 MP at 50% is 6 MP, the entry closest to 5 MP, at index 2; each side is scaled by
        // sqrt(0.5): 4000 -> 2828, 3000 -> 2121.
        assertEquals(2, d.findDefaultResolutionIndex());
        assertEquals(2, ((Spinner) d.getView().findViewById(R.id.ir_list)).getSelectedItemPosition());
        assertEquals("2828 x 2121", text(d.getView(), R.id.image_resolution));
        assertEquals(new Point(2828, 2121), d.computeTargetSize());

        // above ImageLib's 16 MP cap the capped count is scaled: 25%, then 50%
        d = openDialog(editor(4095, 4000, 0));
        // 4095x4000 is 16.38 MP, capped to 16 MP by scaling each side by sqrt(16/16.38)=0.9883. Of
        // 25% (4 MP) and 50% (8 MP), 25% is nearer 5 MP, so index 3. At 25% the side factor is
        // 0.9883*0.5=0.4942: 4095 -> 2023, 4000 -> 1976.
        assertEquals(3, d.findDefaultResolutionIndex());
        assertEquals(new Point(2023, 1976), d.computeTargetSize());
        ((Spinner) d.getView().findViewById(R.id.ir_list)).setSelection(2);
        idle();
        // At 50% the factor is 0.9883*0.7071=0.6989: 4095 -> 2861, 4000 -> 2795.
        assertEquals(new Point(2861, 2795), d.computeTargetSize());
        assertEquals("2861 x 2795", text(d.getView(), R.id.image_resolution));
    }

    private static ContentValues lastMediaRow(Export e) {
        List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> rows =
                shadowOf(e.getContentResolver()).getInsertStatements();
        // The newest insert must target the external images table; its values are what the save
        // wrote.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(rows.size() - 1).getUri());
        return rows.get(rows.size() - 1).getContentValues();
    }

    private static BitmapFactory.Options bounds(InputStream in) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Bounds-only decode reads the MIME type and size without loading pixels; the stream is
        // closed here, so callers pass a fresh one.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, o);
        in.close();
        return o;
    }

    @Test
    public void exportScreenSavesIntoTheAlbumAndShares() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName share = new ComponentName("com.whatsapp", "com.whatsapp.ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
        // The album folder under the public Pictures directory takes this name.
        AppUtils.putStringPreference(app, "pref_album_name", "Holiday");

        SmartHDR a = editor(600, 400, 1);
        View v = openDialog(a).getView();
        v.findViewById(R.id.ok_btn).performClick();
        tasks.remove(0).run();
        idle();
        Export e = Robolectric.buildActivity(Export.class, shadowOf(a).getNextStartedActivity()).setup().get();
        idle();

        Bitmap thumb = ((BitmapDrawable) ((ImageView) e.findViewById(R.id.export_image_view)).getDrawable()).getBitmap();
        assertEquals(ImageLib.GetSelectedImageThumbnailWidth(), thumb.getWidth());
        assertEquals(ImageLib.GetSelectedImageThumbnailHeight(), thumb.getHeight());
        // The thumbnail matches ImageLib's reported size and is opaque at its center.
        assertEquals(255, Color.alpha(thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2)));
        assertEquals("Resolution: 600 x 400", text(e.findViewById(android.R.id.content), R.id.export_image_resolution));
        assertEquals("Format: rgb 24-bit jpeg", text(e.findViewById(android.R.id.content), R.id.export_image_type));

        // Save in the top bar: a JPEG of the exported size in the album, and its media-store row
        e.findViewById(R.id.save).performClick();
        // Save is disabled after use, so the same image is not written twice from the top bar.
        assertFalse(e.findViewById(R.id.save).isEnabled());
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Holiday");
        File jpg = new File(album, "photo_000.jpg");
        BitmapFactory.Options o = bounds(new java.io.FileInputStream(jpg));
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(600, o.outWidth);
        assertEquals(400, o.outHeight);
        ContentValues row = lastMediaRow(e);
        assertEquals(jpg.getPath(), row.getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals("image/jpeg", row.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
        // The row records the file path, MIME type and the file's byte length.
        assertEquals(jpg.length(), (long) row.getAsLong(MediaStore.Images.Media.SIZE));

        // with the PNG setting the table's Save (first button) writes a PNG
        AppUtils.putStringPreference(app, "pref_image_output_type", "1");
        ViewGroup buttons = (ViewGroup) ((TableLayout) e.findViewById(R.id.sharing_table)).getChildAt(0);
        assertEquals("Save", ((TextView) buttons.getChildAt(0)).getText().toString());
        buttons.getChildAt(0).performClick();
        File png = new File(album, "photo_000.png");
        assertEquals("image/png", bounds(new java.io.FileInputStream(png)).outMimeType);
        assertEquals("image/png", lastMediaRow(e).getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));

        // next, the app that takes images: it gets the JPEG through the file provider
        buttons.getChildAt(1).performClick();
        // The share goes as ACTION_SEND aimed at the registered package, with a content URI under
        // the app's file provider authority, pointing at the saved JPEG.
        Intent send = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.garveno.smarthdr.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/photo_000.jpg"));
        // The URI opens through the content resolver, which only works if the provider maps the
        // album folder; this is why setUp clears its cache.
        o = bounds(app.getContentResolver().openInputStream(uri));
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(600, o.outWidth);
    }

    @Test
    public void exportScreenWithoutAnExportGoesBackToTheSplash() {
        // With no export in ImageLib, the Export screen finishes at once and starts SplashScreen.
        ImageLib.ResetLibrary();
        Export e = Robolectric.buildActivity(Export.class, new Intent(app, Export.class)).setup().get();
        assertTrue(e.isFinishing());
        assertEquals(SplashScreen.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uniqueFilePathTakesTheFirstFreeNumber() throws Exception {
        Export e = new Export();
        File dir = new File(app.getCacheDir(), "unique");
        dir.mkdirs();
        String base = dir.getPath() + File.separator;
        // The first free three-digit number is used, starting at 000.
        assertEquals(base + "IMG_000.jpg", e.createUniqueFilePath(dir.getPath(), "IMG", ".jpg"));
        assertTrue(new File(base + "IMG_000.jpg").createNewFile());
        assertEquals(base + "IMG_001.jpg", e.createUniqueFilePath(dir.getPath(), "IMG", ".jpg"));
        // '/' and ':' in the prefix become '_', so the name cannot leave the folder.
        assertEquals(base + "a_b_c_000.png", e.createUniqueFilePath(dir.getPath(), "a/b:c", ".png"));
        // An empty folder gives a bare file name with no separator.
        assertEquals("IMG_000.jpg", e.createUniqueFilePath("", "IMG", ".jpg"));

        // all thousand numbers taken: a name made of time and a random id
        for (int i = 1; i < 1000; i++)
            new File(base + String.format("IMG_%03d.jpg", i)).createNewFile();
        String free = e.createUniqueFilePath(dir.getPath(), "IMG", ".jpg");
        // With 000 to 999 all taken, the name becomes the prefix, a run of digits and a
        // 36-character hex-and-dash id.
        assertTrue(free, free.matches(java.util.regex.Pattern.quote(base) + "IMG_\\d+[0-9a-f-]{36}\\.jpg"));
    }
}
