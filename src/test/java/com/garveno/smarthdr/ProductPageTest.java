/*
 * Robolectric tests for ProductPageActivity, opened with the "product_page" extra. The store state
 * comes from the static calls org.a.a.f.setDetailsForTest and setOwnedForTest, and clearStore
 * resets both after every test so no state carries over to the next one. The tests cover the image
 * pager and its timed advance, the buy button's text and state with and without price details, the
 * registering of an owned item in RegisterManager, and the single-picture layout in portrait and
 * landscape.
 */
package com.garveno.smarthdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import org.a.a.a.b.e;
import org.a.a.a.b.f;
import org.a.a.a.b.g;
import org.a.a.a.b.i;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProductPageTest {

    @After
    public void clearStore() {
        // With no arguments, no items are owned; null details bring back the state where no
        // details are known.
        org.a.a.f.setOwnedForTest();
        org.a.a.f.setDetailsForTest(null);
    }

    /**
     * Idling after setup runs the work the activity posted, so the pager and the button are filled
     * before the test looks at them.
     */
    private static ProductPageActivity open(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductPageActivity.class).putExtra("product_page", page);
        ProductPageActivity activity = Robolectric.buildActivity(ProductPageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the resource id that the product_image drawable was created from. The root can be
     * one pager page or the whole window.
     */
    private static int shownImage(View root) {
        return shadowOf(((ImageView) root.findViewById(R.id.product_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagerPagesIndicatorFollowsAndBuyStaysUnbought() throws Exception {
        // Every catalogue id gets the same price text "1.49 EUR", so any page's button can be
        // checked against it.
        Map<String, i> details = new HashMap<>();
        for (String sku : RegisterManager.getInstance(RuntimeEnvironment.getApplication()).getAllItemNames())
            details.put(sku, new i(sku, "1.49 EUR"));
        org.a.a.f.setDetailsForTest(details);

        ProductPageActivity page = open(3);
        assertEquals(page.getString(R.string.product3_title), ((TextView) page.findViewById(R.id.product_title)).getText().toString());
        ViewPager pager = (ViewPager) page.findViewById(R.id.product_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(R.drawable.product3_s0, shownImage(pager.getChildAt(0)));

        // After 3500 ms the pager is exactly one page on (item 1). For an advance interval T this
        // means T ≤ 3500 < 2T, so T lies above 1750 and at most 3500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(1, pager.getCurrentItem());
        Field shown = CirclePageIndicator.class.getDeclaredField("mCurrentPage");
        shown.setAccessible(true);
        assertEquals(1, shown.getInt(page.findViewById(R.id.product_pager_indicator)));

        Button buy = (Button) page.findViewById(R.id.buy_now);
        // The button text is the buy string, a space, then the price text from the details.
        assertEquals(page.getString(R.string.product_activity_buy) + " 1.49 EUR", buy.getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.buy_now_progress_bar).getVisibility());
        // No purchase completes here. After the click the text, the enabled state, the register
        // status 0 and the missing result intent all stay the same.
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.product_activity_buy) + " 1.49 EUR", buy.getText().toString());
        assertTrue(buy.isEnabled());
        // getInstance(null) returns the instance the activity already created.
        assertEquals(0, RegisterManager.getInstance(null).getStatus("com.garveno.smarthdr.pack_bw"));
        assertNull(shadowOf(page).getResultIntent());
    }

    @Test
    public void ownedItemIsRegisteredAndShownPurchased() {
        // Puts pack_vintage in the owned list before the page opens, using ShopTest.purchase.
        org.a.a.f.setOwnedForTest(ShopTest.purchase("com.garveno.smarthdr.pack_vintage", 4));
        ProductPageActivity page = open(4);
        Button buy = (Button) page.findViewById(R.id.buy_now);
        assertEquals(page.getString(R.string.product_activity_purchased), buy.getText().toString());
        assertFalse(buy.isEnabled());
        // Opening the page registers the owned id and gives status 2, the same value
        // RegisterManagerTest sees after registerItem.
        assertEquals(2, RegisterManager.getInstance(null).getStatus("com.garveno.smarthdr.pack_vintage"));
        assertTrue(RegisterManager.getInstance(null).getRegisteredItems().contains("com.garveno.smarthdr.pack_vintage"));
    }

    @Test
    public void withoutStoreDetailsTheButtonWaitsOnTheSimplePage() {
        ProductPageActivity page = open(0);
        // Page 0 uses the layout without a pager, with one picture found in the window.
        assertNull(page.findViewById(R.id.product_pager));
        assertEquals(R.drawable.product0_s0, shownImage(page.getWindow().getDecorView()));
        // With no price details yet, the spinner shows while the button stays enabled.
        assertEquals(View.VISIBLE, page.findViewById(R.id.buy_now_progress_bar).getVisibility());
        assertTrue(page.findViewById(R.id.buy_now).isEnabled());

        // an inventory without this page's sku leaves the button waiting
        page.getShopFragment().onEffectReset(new e(0, "OK"), new f(new ArrayList<g>(), new HashMap<String, i>()));
        // The reset result names no sku of this page, so the spinner keeps showing.
        assertEquals(View.VISIBLE, page.findViewById(R.id.buy_now_progress_bar).getVisibility());
        assertTrue(page.findViewById(R.id.buy_now).isEnabled());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheLandscapePicture() {
        // The "land" qualifier picks the _land drawable of page 5, which also uses the layout
        // without a pager.
        ProductPageActivity page = open(5);
        assertNull(page.findViewById(R.id.product_pager));
        assertEquals(R.drawable.product5_s0_land, shownImage(page.getWindow().getDecorView()));
    }
}
