/*
 * Robolectric tests for the splash screen and the tutorial. The splash test launches twice in the
 * same test app. The first launch treats the version as new: it installs the data set on a
 * background thread, empties the register file, saves the installed version and opens SmartHDR.
 * The second launch finds the saved version equal to the installed one, shows "Version ..." and
 * opens SmartHDR after a delay. The tutorial test checks that the action bar tabs, the ViewPager
 * and the CirclePageIndicator stay on the same page whether the user swipes or picks a tab.
 */
package com.garveno.smarthdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OtherVersionScreensTest {

    /**
     * Runs only the main-looper tasks that are already due. Delayed tasks need idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void splashInstallsANewVersionThenShowsTheVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The register is filled with one line beforehand, so the check after installing (length
        // 0) shows that the install clears it.
        File register = new File(app.getFilesDir(), RegisterManager.REGISTER_FILE);
        try (FileWriter w = new FileWriter(register)) {
            w.write("com.garveno.smarthdr.premium\n");
        }

        // new version: the data set is installed off the main thread, then SmartHDR opens
        SmartHDRSplashScreen splash = Robolectric.buildActivity(SmartHDRSplashScreen.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_installing).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.tv_version).getVisibility());
        ShadowActivity shadow = shadowOf(splash);
        // The install finishes on another thread, so the test sleeps 10 ms and drains the looper
        // until a start is recorded, giving up after 1000 rounds (about 10 s). peek leaves the
        // intent in place for the assert.
        for (int i = 0; i < 1000 && shadow.peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(SmartHDR.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(0, register.length());
        // Once the saved version matches the installed one, the next launch takes the same-version
        // branch.
        assertEquals(AppVersionUtils.formatVersion(AppVersionUtils.readInstalledVersion(app)),
                AppVersionUtils.formatVersion(AppVersionUtils.loadSavedVersion(app)));
        assertTrue(new File(app.getFilesDir(), app.getString(R.string.data_folder)).list().length > 0);

        // same version: the version is shown and SmartHDR opens after the delay
        splash = Robolectric.buildActivity(SmartHDRSplashScreen.class).setup().get();
        idle();
        shadow = shadowOf(splash);
        assertEquals("Version " + AppVersionUtils.formatVersion(AppVersionUtils.readInstalledVersion(app)),
                ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        assertTrue(splash.findViewById(R.id.tv_installing).getVisibility() != View.VISIBLE);
        // Nothing has started at 1000 ms but something has by 1500 ms, which puts the splash delay
        // above 1000 and at most 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(shadow.peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadow.getNextStartedActivity();
        assertEquals(SmartHDR.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tutorialTabAndIndicatorFollowTheSwipedPage() throws Exception {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        idle();
        ActionBar bar = tutorial.getSupportActionBar();
        CirclePageIndicator indicator = (CirclePageIndicator) tutorial.findViewById(R.id.indicator);
        // mCurrentPage is private in CirclePageIndicator and is read by reflection. Renaming that
        // field in the library would break this test.
        Field indicatorPage = CirclePageIndicator.class.getDeclaredField("mCurrentPage");
        indicatorPage.setAccessible(true);
        // One tab for each pager page, with the first one selected.
        assertEquals(tutorial.pager.getAdapter().getCount(), bar.getTabCount());
        assertEquals(0, bar.getSelectedNavigationIndex());

        // swipe one page to the left
        tutorial.pager.beginFakeDrag();
        // Dragging by minus the full pager width moves to the next page. This needs a laid-out
        // pager with a width above zero, which setup and idle provide.
        tutorial.pager.fakeDragBy(-tutorial.pager.getWidth());
        tutorial.pager.endFakeDrag();
        idle();
        assertEquals(1, tutorial.pager.getCurrentItem());
        assertEquals(1, bar.getSelectedNavigationIndex());
        assertEquals(1, indicatorPage.getInt(indicator));

        // a tab opens its page
        bar.selectTab(bar.getTabAt(2));
        idle();
        assertEquals(2, tutorial.pager.getCurrentItem());
    }
}
