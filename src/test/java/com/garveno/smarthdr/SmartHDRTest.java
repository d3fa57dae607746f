/*
 * Runs the editor activity SmartHDR on a generated image and checks the effect flow: applying
 * effects, picking a parameter and its value, keep, undo and redo, the export and about dialogs,
 * leaving with confirmation, stopping a running effect, the rate dialog, the missing-image case,
 * reading the effect catalogue and the stored HDR quality at start. AsyncTask work is caught by a
 * custom executor into a list, so each test runs the queued effect task when it chooses, inline or
 * on a thread of its own. Every test first runs the setup screen, so the data set is unpacked
 * before SmartHDR or FxManager reads it.
 */
package com.garveno.smarthdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartHDRTest {
    private Application app;
    // effect tasks wait here, so each test decides when and where they run
    private final ArrayList<Runnable> tasks = new ArrayList<Runnable>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Tasks only run when a test takes them from the list, which lets runToEnd run one inline
        // and the stop test run one on its own thread.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                tasks.add(r);
            }
        });
        // install the data set as SmartHDRSetupActivity does before SmartHDR opens
        SetupTest.runSetup();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts SmartHDR as Editor does: a crop of the left half, turned by 90 degrees. */
    private SmartHDR startWithImage(int w, int h) throws Exception {
        // A red to cyan gradient makes every region differ, so an effect changes pixels and sameAs
        // can tell images apart.
        File file = new File(app.getFilesDir(), "photo.jpg");
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, w, h, Color.RED, Color.CYAN, Shader.TileMode.CLAMP));
        new Canvas(bmp).drawRect(0, 0, w, h, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The rect is in fractions of the image: 0 to 0.5 of the width and the full height, so 600
        // x 400 crops to 300 x 400, and 90 degrees turns that to 400 x 300.
        ImageRegion region = new ImageRegion();
        region.setRect(new RectF(0f, 0f, 0.5f, 1f));
        region.setOrientation(90);
        Intent intent = new Intent(app, SmartHDR.class)
                .putExtra("image_uri", Uri.fromFile(file).toString())
                .putExtra("image_transformation", region);
        SmartHDR activity = Robolectric.buildActivity(SmartHDR.class, intent).setup().get();
        // 100 ms of looper time lets the image load that start posts reach the view.
        idle(100);
        return activity;
    }

    private static Bitmap shown(SmartHDR a) {
        // A copy, so an image the test holds stays as it was when taken.
        return a.fxView.bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Runs an effect to its end and returns the image FXView then shows. */
    private Bitmap runToEnd(SmartHDR a, int clickId) throws Exception {
        // A clickId of 0 stands for the value bar: releasing it starts the run instead of a
        // button.
        if (clickId != 0)
            a.findViewById(clickId).performClick();
        else
            a.onStopTrackingTouch(a.valueBar);
        idle(10);
        // Looked up before the task runs, since the dialog is removed once the task ends.
        EffectRunningDialog dialog = (EffectRunningDialog) a.getSupportFragmentManager().findFragmentByTag("EffectRunningDialog");
        // Runs the oldest queued task on the test thread, so it has finished before get is called.
        tasks.remove(0).run();
        // The task must report true for a completed run; the stop test expects false.
        assertTrue(dialog.effectTask.get());
        idle(10);
        // After the result reaches the main thread the running dialog is gone and the effect image
        // is shown.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("EffectRunningDialog"));
        assertEquals(ImageType.EffectImage, a.imageKind);
        return shown(a);
    }

    private static void click(SmartHDR a, int id) {
        a.findViewById(id).performClick();
        idle(10);
    }

    @Test
    public void editsTheImageFromEditor() throws Exception {
        SmartHDR a = startWithImage(600, 400);
        // the left half (300 x 400) turned: 400 x 300
        assertEquals(400, ImageLib.GetImageWidth());
        assertEquals(300, ImageLib.GetImageHeight());
        assertEquals(ImageType.CurrentImage, a.imageKind);
        Bitmap original = shown(a);
        // Nonzero alpha at the center shows the image was loaded and drawn.
        assertTrue(Color.alpha(original.getPixel(original.getWidth() / 2, original.getHeight() / 2)) > 0);

        // two effects of the first category
        assertEquals(3, a.categoryList.getCount());
        Bitmap first = runToEnd(a, R.id.apply_btn);
        assertFalse(first.sameAs(original));
        // The second effect of the same category must give a different image from the first.
        a.effectList.setSelection(1);
        idle(10);
        Bitmap second = runToEnd(a, R.id.apply_btn);
        assertFalse(second.sameAs(first));

        // choose the second parameter in the dialog, then two values of it, previewed
        click(a, R.id.fx_param_btn);
        EffectParamsDialog params = (EffectParamsDialog) a.getSupportFragmentManager().findFragmentByTag("EffectParamsDialog");
        // Child 2 of the dialog's view is the row of the second parameter.
        TextView row = (TextView) ((ViewGroup) params.getView()).getChildAt(2);
        assertEquals("Contrast", row.getText().toString());
        long t = SystemClock.uptimeMillis();
        // An ACTION_UP at (1, 1) is enough to pick the row; no down event is sent.
        params.onTouch(row, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(10);
        assertEquals("Contrast", a.paramBtn.getText().toString());
        // Values 10 and 90 are each run on release; paramValues[1] keeps the last one, 90.
        a.valueBar.setProgress(10);
        Bitmap low = runToEnd(a, 0);
        a.valueBar.setProgress(90);
        Bitmap high = runToEnd(a, 0);
        assertFalse(low.sameAs(high));
        assertEquals(90f, a.paramValues[1], 0.01f);

        // keep, undo, redo
        click(a, R.id.keep_btn);
        assertEquals(ImageType.CurrentImage, a.imageKind);
        assertTrue(shown(a).sameAs(high));
        click(a, R.id.undo_btn);
        assertTrue(shown(a).sameAs(original));
        click(a, R.id.redo_btn);
        assertTrue(shown(a).sameAs(high));

        // export, about
        click(a, R.id.export_btn);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("ExportDialogPreview"));
        ((ExportDialogPreview) a.getSupportFragmentManager().findFragmentByTag("ExportDialogPreview")).dismiss();
        click(a, R.id.about_btn);
        Fragment about = a.getSupportFragmentManager().findFragmentByTag("about_dialog");
        assertTrue(((TextView) about.getView().findViewById(R.id.app_version)).getText().toString().startsWith("version "));
        about.getView().findViewById(R.id.close_btn).performClick();
        idle(10);

        // leaving would drop the kept effect: it is confirmed first
        a.onBackPressed();
        idle(10);
        assertFalse(a.isFinishing());
        Fragment confirm = a.getSupportFragmentManager().findFragmentByTag("double_choice_dialog");
        confirm.getView().findViewById(R.id.ok_btn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void stopButtonEndsARunningEffect() throws Exception {
        // A 4000 x 3000 image keeps the effect busy long enough for the stop click to land during
        // the run.
        SmartHDR a = startWithImage(4000, 3000);
        click(a, R.id.apply_btn);
        EffectRunningDialog dialog = (EffectRunningDialog) a.getSupportFragmentManager().findFragmentByTag("EffectRunningDialog");
        Thread worker = new Thread(tasks.get(0));
        worker.start();
        // Spins until the engine reports a running effect or the thread has ended, so the stop
        // lands mid-run and the loop cannot hang.
        while (!ImageLib.IsEffectRunning() && worker.isAlive())
            Thread.yield();
        dialog.getView().findViewById(R.id.stop_btn).performClick();
        worker.join();
        // A stopped run makes the task report false.
        assertFalse(dialog.effectTask.get());
        idle(10);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("EffectRunningDialog"));
        // After a stop no effect image remains and the view is back on the current image.
        assertFalse(ImageLib.IsEffectImageAvailable());
        assertEquals(ImageType.CurrentImage, a.imageKind);
    }

    @Test
    public void rateDialogOnTheThirtiethLaunchAfterAWeek() throws Exception {
        // 29 earlier launches and a first launch at 1 ms, so this start is the 30th.
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 29).putLong("date_firstlaunch", 1).commit();
        // Eight days of looper time put the first launch more than a week back.
        idle(Duration.ofDays(8).toMillis());
        SmartHDR a = startWithImage(60, 40);
        assertEquals(30, a.getLaunchCount());
        RateMeDialog rate = (RateMeDialog) a.getSupportFragmentManager().findFragmentByTag("rate_me_dialog");
        ((AlertDialog) rate.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(AppRater.isDontShowAgain(a));
    }

    @Test
    public void withoutAnImageItGoesBackToTheSplash() {
        // No image extras, so SmartHDR has nothing to edit.
        SmartHDR a = Robolectric.buildActivity(SmartHDR.class, new Intent(app, SmartHDR.class)).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(SplashScreen.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void catalogueIsReadFromTheInstalledDataSet() {
        FxManager fx = new FxManager();
        File data = new File(app.getFilesDir(), app.getString(R.string.data_folder));
        // Loads the catalogue file from the folder setUp's setup run filled.
        assertTrue(fx.load(new File(data, FxManager.catalogueFile).getPath()));
        assertTrue(fx.getCategories().size() > 1);
        int count = 0;
        for (IntListEntry category : fx.getCategories()) {
            assertTrue(category.values.size() > 1);
            for (int id : category.values) {
                EffectConfig config = fx.getEffectConfig(id);
                assertEquals(category.label, config.fxCatName);
                EffectParams p = config.params.get(0);
                // Every effect's first parameter set holds between one and four parameters.
                assertTrue(p.paramCount > 0 && p.paramCount <= 4);
                for (int i = 0; i < p.paramCount; i++) {
                    // each parameter stands in the slot that the file's header names
                    assertEquals(new String[] { "Strength", "Contrast", "Saturation", "Brightness" }[i], FxManager.getLabel(p, i));
                    assertTrue(FxManager.getMin(p, i) < FxManager.getMax(p, i));
                }
                count++;
            }
        }
        // ids restart on each load
        assertTrue(fx.load(new File(data, FxManager.catalogueFile).getPath()));
        // After a second load the counter equals the effect count, so ids restart instead of
        // adding to the first load's.
        assertEquals(count, IdCounter.currentId());
        // A missing file makes load return false and leaves no categories, even after a good load.
        assertFalse(fx.load(new File(data, "missing.txt").getPath()));
        assertTrue(fx.getCategories().isEmpty());
    }

    @Test
    public void storedHdrQualityReachesTheEngineOnStart() throws Exception {
        // The engine is set to 1 first, so only the stored "0" can bring it to 0.
        ImageLib.SetHDREngineQuality(1);
        AppUtils.putStringPreference(app, "pref_hdr_engine_quality", "0");
        startWithImage(60, 40);
        assertEquals(0, ShadowImageLib.hdrQuality);
    }

    @Test
    public void resultBeforeAttachmentIsHeld() {
        EffectRunningDialog dialog = EffectRunningDialog.newInstance();
        // Delivered to a dialog attached to no activity: the result must be held in
        // hasPendingResult and pendingResultValue instead of being acted on.
        dialog.onTaskExecuted(true);
        assertTrue(dialog.hasPendingResult);
        assertTrue(dialog.pendingResultValue);
    }
}
