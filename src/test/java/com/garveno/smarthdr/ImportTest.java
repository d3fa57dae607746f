/*
 * Robolectric tests click through the Import screen and PrivacyActivity and fake the results of
 * the activities they start, then check which screen opens next and what it receives. setUp grants
 * storage access and places the external storage root above the public Pictures folder, so the
 * PNGs that writePng puts there can be read back through file URIs. The gallery and camera tests
 * put a real PNG where Import expects the chosen or captured picture, deliver the result, and read
 * the "image_uri" extra of the Editor intent. The last two tests cover a refused storage
 * permission and the accept, decline and OK-only modes of the privacy screen.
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
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Native graphics make Bitmap.compress and BitmapFactory.decodeFile handle real pixel data, and
 * the 40 by 30 size checks depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so Import starts on its normal path. The refusal
        // test denies write access again for its own run.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // as on a device, the public Pictures folder lies under the external storage root
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
    }

    /**
     * Creates the parent folders first, because the Pictures or album folder may not exist yet in
     * a fresh test environment. The blank ARGB_8888 bitmap exists only to give the file a known
     * width and height. The quality of 100 has no effect on lossless PNG.
     */
    static void writePng(File file, int w, int h) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Pictures/<default_album_name>, the folder where Import is expected to create camera files.
     * The file counts below assume this folder is empty before the first shot.
     */
    private File albumDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.default_album_name));
    }

    @Test
    public void galleryPickOpensEditorWithTheImage() throws Exception {
        // setup() runs create, start and resume, so the buttons are laid out and can be clicked.
        Import activity = Robolectric.buildActivity(Import.class).setup().get();
        activity.findViewById(R.id.import_gallery).performClick();
        // Request codes 1 for the gallery and 2 for the camera are how the result reaches the
        // matching branch in Import.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);

        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "picked.png");
        writePng(picked, 40, 30);
        // The result data carries a plain file URI to the PNG just written. receiveResult passes
        // it to onActivityResult with the recorded request code.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(Editor.class.getName(), editor.getComponent().getClassName());
        // The extra holds a URI string. Decoding the file at its path must give back 40 by 30,
        // which shows that the editor gets the picked picture's pixels.
        Bitmap image = BitmapFactory.decodeFile(Uri.parse(editor.getStringExtra("image_uri")).getPath());
        assertEquals(40, image.getWidth());
        assertEquals(30, image.getHeight());
    }

    @Test
    public void cameraShotGoesIntoTheAlbumAndOpensEditor() throws Exception {
        ActivityController<Import> controller = Robolectric.buildActivity(Import.class).setup();
        Import activity = controller.get();
        View camera = activity.findViewById(R.id.import_camera);

        // no camera app: nothing happens
        camera.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "com.example.camera.Capture";
        // A ResolveInfo for ACTION_IMAGE_CAPTURE makes the package manager report a camera app,
        // and Import only starts a capture when one exists.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, info);

        // a cancelled shot leaves no file behind
        camera.performClick();
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric records a startActivityForResult call in the plain started list as well.
        // Without this clear, the capture intent would still be there and the assertNull checks
        // below would fail.
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(2, shot.requestCode);
        // Import creates the output file before it launches the camera, so exactly one file exists
        // while the shot is pending.
        assertEquals(1, albumDir().listFiles().length);
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, albumDir().listFiles().length);
        assertNull(shadowOf(activity).getNextStartedActivity());

        camera.performClick();
        shot = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).clearNextStartedActivities();
        // The camera app gets a content URI, while the editor later gets a file URI (see the check
        // below).
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // After the cancelled file was removed, the new shot's file is the only entry, named
        // JPEG_...jpg.
        File taken = albumDir().listFiles()[0];
        assertTrue(taken.getName().startsWith("JPEG_") && taken.getName().endsWith(".jpg"));
        // The reserved file is empty until something writes to it. Filling it with a PNG makes the
        // OK result point at a readable picture.
        writePng(taken, 40, 30);
        // The capture result comes with null data, so Import has to rely on the file it reserved
        // itself.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(Editor.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(taken).toString(), editor.getStringExtra("image_uri"));
        // the editor opens once per shot: not again when Import resumes
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shopAndSettingsButtonsOpenTheirScreens() {
        Import activity = Robolectric.buildActivity(Import.class).setup().get();
        activity.findViewById(R.id.import_shop).performClick();
        assertEquals(ShopActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.import_settings).performClick();
        assertEquals(MyPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedStoragePermissionExplainsAndCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Import activity = Robolectric.buildActivity(Import.class).setup().get();
        // Calls the permission callback directly with request code 2 and -1, the value of
        // PERMISSION_DENIED.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        // The dialog is added through a fragment transaction, which runs only when the main looper
        // is drained.
        shadowOf(Looper.getMainLooper()).idle();
        InfoDialog dialog = (InfoDialog) activity.getSupportFragmentManager().findFragmentByTag("info_dialog");
        assertNotNull(dialog);
        // The activity stays open until the dialog's OK button is pressed.
        assertFalse(activity.isFinishing());
        dialog.getView().findViewById(R.id.ok_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyScreenButtons() throws Exception {
        PrivacyActivity accept = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // The default launch mode shows accept and decline and hides OK.
        assertEquals(View.GONE, accept.findViewById(R.id.ok_btn).getVisibility());
        String page = shadowOf((WebView) accept.findViewById(R.id.privacy_policy_view)).getLastLoadedUrl();
        // The WebView loaded an asset URL. Removing the asset prefix gives the asset path, which
        // is opened to check that the page contains "Privacy".
        assertTrue(AppUtils.readStreamAsString(app.getAssets().open(page.replace("file:///android_asset/", ""))).contains("Privacy"));
        accept.findViewById(R.id.accept_btn).performClick();
        // Accepting stores "privacy_accepted" as true, starts Import and finishes the privacy
        // screen.
        assertTrue(AppUtils.getBooleanPreference(app, "privacy_accepted", false));
        assertEquals(Import.class.getName(), shadowOf(accept).getNextStartedActivity().getComponent().getClassName());
        assertTrue(accept.isFinishing());

        PrivacyActivity decline = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        decline.findViewById(R.id.decline_btn).performClick();
        assertTrue(decline.isFinishing());
        assertNull(shadowOf(decline).getNextStartedActivity());

        // With show_buttons set to false, the accept/decline row is hidden and only OK is shown,
        // and OK just finishes.
        Intent fromSettings = new Intent(app, PrivacyActivity.class).putExtra("show_buttons", false);
        PrivacyActivity info = Robolectric.buildActivity(PrivacyActivity.class, fromSettings).setup().get();
        assertEquals(View.GONE, info.findViewById(R.id.buttons).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.ok_btn).getVisibility());
        info.findViewById(R.id.ok_btn).performClick();
        assertTrue(info.isFinishing());
    }
}
