/*
 * Robolectric tests for interstitial handling. They drive InterstitialManager through provider
 * registration, the launch-count gate, the enabled flag and the cooldown, using virtual
 * main-looper time. A stub provider that is always ready stands in where a show must succeed.
 * Other tests check that tapping export asks for the export placement, and that the house-ad
 * screen hands its placement back from both buttons.
 */
package com.garveno.smarthdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
    /**
     * Placement name used for every ad unit here and expected by the export flow.
     */
    private static final String PLACEMENT = "adu_exporting";
    /**
     * Created but never run through its lifecycle; it serves as the manager's context and as the
     * holder of the launch-count preferences.
     */
    private SmartHDR app;

    /** A provider whose interstitial is always ready and shows at once. */
    static class ReadyProvider extends AdProviderBase {
        /**
         * Counters the tests read to check how many times showInterstitial and onStart reached
         * this provider.
         */
        int shown, started;
        ReadyProvider(AdConfig config) { super(config); }
        public void onStart() { started++; }
        public void onStop() { }
        public void onResume() { }
        public void onPause() { }
        public void destroy() { }
        public String getProviderName() { return "ready"; }
        public void load() { }
        public void setMuted(boolean muted) { }
        public void setDebugMode(boolean debugMode) { }
        /**
         * Reports ready for any placement, so canShow can only fail on launches, the enabled flag
         * or the cooldown.
         */
        public boolean isInterstitialReady(String name) { return true; }
        public boolean showInterstitial(String name, Callback callback) { shown++; return true; }
        protected boolean loadInterstitial(PendingRequest request) { return true; }
        protected void releaseAd(PendingRequest request) { }
    }

    @Before
    public void setUp() {
        // get() without setup() builds the activity with no lifecycle callbacks run.
        app = Robolectric.buildActivity(SmartHDR.class).get();
    }

    private void setLaunchCount(long count) {
        // The launch count is a long under "launch_count" in the "apprater" preferences; commit
        // writes it synchronously, so the next canShow sees it.
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", count).commit();
    }

    private static ArrayList<AdUnit> units() {
        AdUnit unit = new AdUnit();
        unit.name = PLACEMENT;
        ArrayList<AdUnit> units = new ArrayList<AdUnit>();
        units.add(unit);
        return units;
    }

    private AdConfig config() {
        AdConfig config = new AdConfig();
        config.app = app;
        return config;
    }

    /**
     * Idles the paused main looper for the given virtual time, which is how the cooldowns are made
     * to pass.
     */
    private static void advance(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void registerProviderTakesEachNameOnceWhileEnabled() {
        InterstitialManager manager = new InterstitialManager(app);

        // While disabled, registration is refused and nothing is added to the providers map.
        manager.setEnabled(false);
        assertFalse(manager.registerProvider(AdProviderName.ADPN_ADMOB, units(), config()));
        assertTrue(manager.providers.isEmpty());

        manager.setEnabled(true);
        assertTrue(manager.registerProvider(AdProviderName.ADPN_ADMOB, units(), config()));
        // A second registration under a name already present is rejected, leaving the first
        // provider in place.
        assertFalse(manager.registerProvider(AdProviderName.ADPN_ADMOB, units(), config()));
        // the factory makes no provider of this name
        assertFalse(manager.registerProvider(AdProviderName.ADPN_FLURRY, units(), config()));
        assertEquals(1, manager.providers.size());
        // The registered provider holds an ad for the placement named in units().
        assertNotNull(manager.providers.get(AdProviderName.ADPN_ADMOB).getAd(PLACEMENT));

        // releaseAll empties the map, so the same name can be registered again.
        manager.releaseAll();
        assertTrue(manager.providers.isEmpty());
        assertTrue(manager.registerProvider(AdProviderName.ADPN_ADMOB, units(), config()));
    }

    @Test
    public void canShowNeedsLaunchesAndPassedCooldowns() {
        InterstitialManager manager = new InterstitialManager(app);
        // The real provider is registered first, then replaced in the map by the stub, so
        // readiness is under the test's control.
        manager.registerProvider(AdProviderName.ADPN_ADMOB, units(), config());
        ReadyProvider ready = new ReadyProvider(config());
        manager.providers.put(AdProviderName.ADPN_ADMOB, ready);
        manager.startAll();
        assertEquals(1, ready.started);
        // One default cooldown passes first, so no pending cooldown hides the launch-count check
        // that follows.
        advance(Duration.ofMillis(InterstitialManager.DEFAULT_COOLDOWN));

        // by default thirty launches come first
        setLaunchCount(29);
        assertFalse(manager.canShow(PLACEMENT));
        setLaunchCount(30);
        assertTrue(manager.canShow(PLACEMENT));

        // Lowers the launch threshold from its default of thirty to three.
        manager.setMinLaunches(3);

        setLaunchCount(2);
        assertFalse(manager.canShow(PLACEMENT));
        // A blocked showInterstitial returns false and never reaches the provider, so shown stays
        // 0.
        assertFalse(manager.showInterstitial(PLACEMENT, null));
        assertEquals(0, ready.shown);

        setLaunchCount(3);
        assertTrue(manager.canShow(PLACEMENT));
        // Disabling the manager blocks canShow even when every other condition holds.
        manager.setEnabled(false);
        assertFalse(manager.canShow(PLACEMENT));
        manager.setEnabled(true);

        // a show starts the global cooldown of four minutes
        assertTrue(manager.showInterstitial(PLACEMENT, null));
        assertEquals(1, ready.shown);
        // Three minutes after a show the cooldown still blocks it; after one more minute, four in
        // all, it is lifted.
        advance(Duration.ofMinutes(3));
        assertFalse(manager.canShow(PLACEMENT));
        assertFalse(manager.showInterstitial(PLACEMENT, null));
        advance(Duration.ofMinutes(1));
        assertTrue(manager.canShow(PLACEMENT));

        // a negative cooldown turns it off
        assertTrue(manager.showInterstitial(PLACEMENT, null));
        // Right after a show a positive cooldown would block; -1 lets canShow pass at once.
        manager.setCooldownMillis(-1);
        assertTrue(manager.canShow(PLACEMENT));
    }

    @Test
    public void exportAsksForTheExportInterstitialAndTheAdNeverFills() throws Exception {
        // an image larger than SmartHDR keeps, so the export is not immediate
        File file = new File(app.getCacheDir(), "big.png");
        // PNG at quality 100 keeps the full 2400x1800 pixels.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, SmartHDR.class).putExtra("image_uri", Uri.fromFile(file).toString());
        SmartHDR hdr = Robolectric.buildActivity(SmartHDR.class, intent).setup().get();
        final List<String> asked = new ArrayList<String>();
        final List<Boolean> answers = new ArrayList<Boolean>();
        // Subclass that records each placement asked for and the value the real showInterstitial
        // returned, still passing the call through.
        hdr.adManager = new InterstitialManager(hdr) {
            @Override
            public boolean showInterstitial(String placement, Callback callback) {
                asked.add(placement);
                answers.add(super.showInterstitial(placement, callback));
                return answers.get(answers.size() - 1);
            }
        };
        // Registers the activity's own providers on the replacement manager, so the export flow
        // runs against real providers.
        hdr.registerAdProvider();
        // Zero launches needed and one cooldown passed, so canShow is true before export, as
        // asserted.
        hdr.adManager.setMinLaunches(0);
        advance(Duration.ofMillis(InterstitialManager.DEFAULT_COOLDOWN));
        assertTrue(hdr.adManager.canShow(PLACEMENT));

        hdr.findViewById(R.id.export_btn).performClick();
        advance(Duration.ZERO);
        DialogFragment dialog = (DialogFragment) hdr.getSupportFragmentManager().findFragmentByTag("ExportDialogPreview");
        dialog.getView().findViewById(R.id.ok_btn).performClick();
        // Half a second of virtual time lets the delayed ad request after OK run.
        advance(Duration.ofMillis(500));

        assertEquals(Arrays.asList(PLACEMENT), asked);
        // Exactly one request for the export placement was made, and it returned false: the ad was
        // never ready.
        assertEquals(Arrays.asList(false), answers);
    }

    private Intent assertResultAfterClick(int buttonId) {
        // The house-ad screen gets a provider name and placement, and is expected to echo both
        // back in its result.
        Intent intent = new Intent(app, GarveNoAdsActivity.class).putExtra("provider", "admob").putExtra("adu_name", PLACEMENT);
        GarveNoAdsActivity screen = Robolectric.buildActivity(GarveNoAdsActivity.class, intent).setup().get();
        screen.findViewById(buttonId).performClick();

        ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("admob", shadow.getResultIntent().getStringExtra("provider"));
        assertEquals(PLACEMENT, shadow.getResultIntent().getStringExtra("adu_name"));
        // Returns whatever the click launched, or null if nothing was started.
        return shadow.getNextStartedActivity();
    }

    @Test
    public void theHouseAdReturnsItsPlacementFromEitherButton() {
        // Close launches nothing, while the other button sends an ACTION_VIEW intent; both finish
        // with RESULT_OK.
        assertNull(assertResultAfterClick(R.id.CloseButton));
        assertEquals(Intent.ACTION_VIEW, assertResultAfterClick(R.id.LowPolyOpenApp).getAction());
    }
}
