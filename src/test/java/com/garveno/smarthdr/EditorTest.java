/*
 * Robolectric tests for the crop editor and the views behind it. They cover loading an image from
 * a file URI, choosing crop ratios and turns, and handing the crop on to SmartHDR. Continuing goes
 * through the setup screen unless the stored version prefs match the installed version. Further
 * tests cover the storage-permission path, the crop view's fit after layout and rotation,
 * density-scaled handle reach and error or cancel handling.
 */
package com.garveno.smarthdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted by default; the permission test revokes read access on
        // its own.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Editor startEditor(String uri) {
        Intent intent = new Intent(app, Editor.class).putExtra("image_uri", uri);
        Editor editor = Robolectric.buildActivity(Editor.class, intent).setup().get();
        // Drains the main looper so any posted image load has finished before the test looks at
        // the view.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private static void assertRatio(float ratio, RectF r) {
        // Compares width over height with a tolerance of 0.02, which absorbs rounding of
        // pixel-based crop rectangles.
        assertEquals(ratio, r.width() / r.height(), 0.02f);
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void editorCropsRotatesAndContinues() throws Exception {
        File image = new File(app.getFilesDir(), "photo.png");
        ImportTest.writePng(image, 400, 300);
        Editor editor = startEditor(Uri.fromFile(image).toString());
        CropToolView view = editor.findViewById(R.id.crop_tool_view);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The drawable keeps the file's pixel size, 400x300, so nothing was scaled down on load.
        assertEquals(400, view.getDrawable().getIntrinsicWidth());
        assertEquals(300, view.getDrawable().getIntrinsicHeight());
        // the first draw selects the whole image
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF image0 = view.getCropRect();
        assertRatio(4f / 3f, image0);

        View tools = editor.findViewById(R.id.crop_tool_actions);
        click(editor, R.id.crop);
        assertEquals(View.VISIBLE, tools.getVisibility());
        int[] ids = {R.id.crop_3_2, R.id.crop_5_4, R.id.crop_square, R.id.crop_landscape, R.id.crop_portrait, R.id.crop_original};
        // Expected ratios paired by index with ids; crop_original must return to the image's own
        // 4:3.
        float[] ratios = {1.5f, 1.25f, 1f, 16f / 9f, 9f / 16f, 4f / 3f};
        for (int i = 0; i < ids.length; i++) {
            click(editor, ids[i]);
            RectF r = view.getCropRect();
            assertRatio(ratios[i], r);
            // Every ratio's crop must stay inside the whole-image crop set by the first draw.
            assertTrue(image0.contains(r));
        }
        // This button closes the ratio tools again.
        click(editor, R.id.crop_tw);
        assertEquals(View.GONE, tools.getVisibility());

        click(editor, R.id.crop_3_2);
        click(editor, R.id.rotate_cw);
        assertEquals(90, view.getRotationDegrees());
        // After a quarter turn the 3:2 crop looks 2:3 on screen.
        assertRatio(2f / 3f, view.getCropRect());
        click(editor, R.id.rotate_ccw_tw);
        // Two counter-clockwise quarter turns take 90 to -90.
        click(editor, R.id.rotate_ccw);
        assertEquals(-90, view.getRotationDegrees());
        assertRatio(2f / 3f, view.getCropRect());

        // no data set installed yet: continue opens the setup screen, whose OK goes on to SmartHDR
        click(editor, R.id.continue_to_smarthdr);
        // Request code 7 is the code the editor uses for the setup screen in this flow.
        ShadowActivity.IntentForResult setup = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SmartHDRSetupActivity.class.getName(), setup.intent.getComponent().getClassName());
        assertEquals(7, setup.requestCode);
        // A RESULT_OK from setup makes the editor go on to SmartHDR with the image and its crop.
        shadowOf(editor).receiveResult(setup.intent, Activity.RESULT_OK, new Intent());
        Intent smartHdr = shadowOf(editor).getNextStartedActivity();
        assertEquals(SmartHDR.class.getName(), smartHdr.getComponent().getClassName());
        assertNotNull(Uri.parse(smartHdr.getStringExtra("image_uri")).getPath());
        // The crop travels as a serializable ImageRegion holding the turn and a rectangle in 0..1
        // fractions of the image.
        ImageRegion region = (ImageRegion) smartHdr.getSerializableExtra("image_transformation");
        assertEquals(-90, region.getOrientation());
        RectF f = region.getRect();
        // a 3:2 crop of the 400x300 image, as fractions of the image
        assertEquals(1.5f, (f.width() * 400) / (f.height() * 300), 0.02f);
        assertTrue(new RectF(0, 0, 1, 1).contains(f));

        // with the data set of this version installed, continue goes straight to SmartHDR
        AppVersion v = AppVersionUtils.readInstalledVersion(app);
        // Storing the installed major, minor and code marks the data set as current, so the setup
        // screen is skipped.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("app_version_major", v.major)
                .putInt("app_version_minor", v.minor).putInt("app_version_code", v.versionCode).commit();
        click(editor, R.id.continue_to_smarthdr);
        assertEquals(SmartHDR.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantedStoragePermissionLoadsTheImage() throws Exception {
        File image = new File(app.getFilesDir(), "photo.png");
        ImportTest.writePng(image, 400, 300);
        // With read access denied at start, the editor asks for it and the view stays empty until
        // the answer comes.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Editor editor = startEditor(Uri.fromFile(image).toString());
        CropToolView view = editor.findViewById(R.id.crop_tool_view);
        assertNull(view.getDrawable());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        // The grant is fed back with the request code the editor used, which is what makes it load
        // the image.
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(400, view.getDrawable().getIntrinsicWidth());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void cropViewFitsItsImageAtAnySizeAndKeepsItsRotation() {
        CropToolView view = new CropToolView(app);
        // Matrix scale type means the view's own image matrix alone decides where the image is
        // drawn.
        view.setScaleType(ImageView.ScaleType.MATRIX);   // as editor.xml has it
        // laid out before any image is set
        view.layout(0, 0, 200, 200);
        // an image as wide as the view: scale 1
        view.setCropDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // A 200x100 image in a 200x200 view is fitted at scale 1 and centered vertically:
        // (200-100)/2 = 50 px top offset.
        view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        RectF drawn = new RectF(0, 0, 200, 100);
        view.getImageMatrix().mapRect(drawn);
        assertEquals(new RectF(0, 50, 200, 150), drawn);

        // turned, then the configuration and the size change: the image stays turned
        view.rotateBy(90, true);
        // A configuration change followed by a new 300x200 layout refits the image, and the 90
        // degree turn must survive both.
        view.dispatchConfigurationChanged(new Configuration());
        view.layout(0, 0, 300, 200);
        drawn = new RectF(0, 0, 200, 100);
        view.getImageMatrix().mapRect(drawn);
        assertEquals(90, view.getRotationDegrees());
        // Turned by 90, the 200x100 image maps taller than wide.
        assertTrue(drawn.toString(), drawn.height() > drawn.width());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void cropHandlesReachTheSameDistanceInDpAtAnyDensity() {
        CropSelector selector = new CropSelector(app);
        // A 1000x1000 selection keeps the corner handles far apart, so only the top-left corner is
        // within reach of the touch.
        selector.setSelection(new RectF(0, 0, 1000, 1000));
        // 120 px from the top-left corner is 60 dp at density 2, within the 70 dp reach
        assertTrue(selector.beginTouch(0, new PointF(85, 85)));
        assertEquals(0, selector.getHandleIndex(0));
    }

    @Test
    public void failedSetupClosesEditor() throws Exception {
        File image = new File(app.getFilesDir(), "photo.png");
        ImportTest.writePng(image, 400, 300);
        Editor editor = startEditor(Uri.fromFile(image).toString());
        click(editor, R.id.continue_to_smarthdr);
        ShadowActivity.IntentForResult setup = shadowOf(editor).getNextStartedActivityForResult();
        // A cancelled setup result must close the editor.
        shadowOf(editor).receiveResult(setup.intent, Activity.RESULT_CANCELED, new Intent());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void unreadableImageShowsErrorDialog() {
        Editor editor = startEditor(Uri.fromFile(new File(app.getFilesDir(), "missing.jpg")).toString());
        // A missing file gives an error dialog rather than an immediate finish; only its OK button
        // closes the editor.
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("error_dialog");
        assertNotNull(dialog);
        assertFalse(editor.isFinishing());
        dialog.getView().findViewById(R.id.ok_btn).performClick();
        assertTrue(editor.isFinishing());
    }
}
