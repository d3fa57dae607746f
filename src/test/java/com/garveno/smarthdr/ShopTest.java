/*
 * Exercises the shop list of nine products: the texts on its cards, the product page a card opens,
 * how a purchase returned by that page becomes the shop's result, and how prices and owned
 * products appear on the cards. Values for org.a.a.f are set before the activity is built, since
 * the shop reads them when it starts, and they are reset after each test. purchase is shared so
 * both tests build the returned and owned entries the same way.
 */
package com.garveno.smarthdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.a.a.a.b.g;
import org.a.a.a.b.i;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @After
    public void clearStore() {
        // Runs after every test so values set through org.a.a.f by one test do not carry into the
        // next.
        org.a.a.f.setOwnedForTest();
        org.a.a.f.setDetailsForTest(null);
    }

    static g purchase(String sku, int page) {
        // Builds a g from the store name, the sku, 1L, the payload of the RegisterManager item at
        // that page, "{}" and an empty string.
        return new g(org.a.a.f.STORE_NAME, sku, 1L, RegisterManager.getInstance(RuntimeEnvironment.getApplication()).getItemAt(page).getPayload(), "{}", "");
    }

    private static View card(RecyclerView list, int position) {
        // Scrolling and idling first makes the RecyclerView bind a holder at that position;
        // findViewHolderForAdapterPosition returns null for rows not laid out, and the call below
        // would then throw.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void shopListsNineProductsAndACardOpensItsPageAndCollectsThePurchase() {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) shop.findViewById(R.id.recycler_view);
        assertEquals(9, list.getAdapter().getItemCount());
        View card = card(list, 2);
        assertEquals(shop.getString(R.string.product2_title), text(card, R.id.product_title));
        assertEquals(shop.getString(R.string.product2_contentdesc), text(card, R.id.product_desc));
        // With no details set, the price field stays empty.
        assertEquals("", text(card, R.id.product_price));

        card.performClick();
        Intent page = shadowOf(shop).getNextStartedActivity();
        assertEquals(ProductPageActivity.class.getName(), page.getComponent().getClassName());
        // The default of -1 makes a missing extra fail instead of matching a page.
        assertEquals(2, page.getIntExtra("product_page", -1));

        // the product page returns a purchase: the shop passes it on and marks the product bought
        String json = new Gson().toJson(purchase("com.garveno.smarthdr.pack_vivid", 2));
        shadowOf(shop).receiveResult(page, 10002, new Intent().putExtra("purchase", json));
        shadowOf(Looper.getMainLooper()).idle();
        // The shop's result is a JSON array of such strings, so the expected value is the string
        // encoded once more and wrapped in brackets.
        assertEquals("[" + new Gson().toJson(json) + "]", shadowOf(shop).getResultIntent().getStringExtra("purchases"));
        assertEquals(shop.getString(R.string.product_activity_purchased), text(card(list, 2), R.id.product_price));
        // Only card 2 turns to purchased; card 3 keeps its empty price.
        assertEquals("", text(card(list, 3), R.id.product_price));
    }

    @Test
    public void storeAnswersShowPricesAndOwnedProducts() {
        Map<String, i> details = new HashMap<>();
        // Every sku gets the same price text, so any card not owned shows 0.99 EUR.
        for (String sku : RegisterManager.getInstance(RuntimeEnvironment.getApplication()).getAllItemNames())
            details.put(sku, new i(sku, "0.99 EUR"));
        org.a.a.f.setDetailsForTest(details);
        // pack_bw at page 3 is owned, so card 3 must show purchased while card 2 shows the price.
        org.a.a.f.setOwnedForTest(purchase("com.garveno.smarthdr.pack_bw", 3));

        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) shop.findViewById(R.id.recycler_view);
        assertEquals("0.99 EUR", text(card(list, 2), R.id.product_price));
        assertEquals(shop.getString(R.string.product_activity_purchased), text(card(list, 3), R.id.product_price));

        // the premium product unlocks every product
        org.a.a.f.setOwnedForTest(purchase("com.garveno.smarthdr.premium", 0));
        // A new activity is built so it reads the changed value on start; with premium owned all
        // nine cards must show purchased.
        shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = (RecyclerView) shop.findViewById(R.id.recycler_view);
        for (int p = 0; p < 9; p++)
            assertTrue(text(card(list, p), R.id.product_price).equals(shop.getString(R.string.product_activity_purchased)));
    }
}
