/*
 * Finds the launcher activity through the package manager instead of naming it, so the test
 * follows the manifest. It checks the splash's version text, then that after 1.5 s of looper time
 * the splash has finished and started Import. Import's window is then laid out at 480 x 800 by
 * hand and drawn into a bitmap.
 */
package com.garveno.smarthdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app from its launcher activity as Android would, lets the splash hand over,
 * prints the activity then on screen and saves a picture of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherShowsVersionThenOpensImport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user accepts the storage permission that Import asks for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // ACTION_MAIN with CATEGORY_LAUNCHER, limited to this package, resolves the entry activity
        // from the manifest.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        // The class is known only from the resolved info, so it is loaded by name; that cast is
        // unchecked, hence the suppression.
        Activity splash = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name), launch).setup().get();
        assertEquals("version 1.0.10", ((TextView) splash.findViewById(R.id.fullscreen_content2)).getText().toString());

        // 1500 ms of looper time lets the splash's delay run out so it starts the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        // Built from the started intent so any extras the splash sets reach the next screen.
        Activity screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Import.class, screen.getClass());
        System.out.println("On screen: " + screen.getClass().getName());

        View root = screen.getWindow().getDecorView();
        // No real window lays the decor view out here, so it is measured and laid out at exactly
        // 480 x 800 before drawing, or it would draw at size zero.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory; mkdirs creates target when it is missing.
        File png = new File("target", "start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getPath());
    }
}
