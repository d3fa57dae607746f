/*
 * Robolectric tests for the catalogue loaded by RegisterManager, the parse rules of ShopDatabase's
 * private parseCatalog on small texts, and the register file that records bought ids.
 * RegisterManager acts as a singleton: getInstance(app) creates it, getInstance(null) returns the
 * existing instance (null after resetInstance), and a new instance reads the register file the old
 * one wrote.
 */
package com.garveno.smarthdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Collections;

/** The shop catalogue (res/raw/s through ShopDatabase) and the register of bought items. */
@RunWith(RobolectricTestRunner.class)
public class RegisterManagerTest {

    /**
     * Calls the private parseCatalog by reflection and returns its boolean. If the method is
     * renamed or its String parameter changes, getDeclaredMethod throws.
     */
    private static boolean parse(ShopDatabase db, String text) throws Exception {
        Method m = ShopDatabase.class.getDeclaredMethod("parseCatalog", String.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(db, text);
    }

    @Test
    public void shippedCatalogueHoldsTheNineProducts() {
        Application app = RuntimeEnvironment.getApplication();
        RegisterManager rm = RegisterManager.getInstance(app);
        // The instance is ready as soon as getInstance returns, so the catalogue is loaded before
        // the checks run.
        assertTrue(rm.isReady());
        assertEquals(9, rm.getAllItems().size());
        for (int p = 0; p < 9; p++) {
            ShopDatabase.ShopItem item = rm.getItemAt(p);
            assertEquals(AppUtils.getStringByName(app, "product" + p + "_title"), item.getName());
            assertSame(item, rm.lookupItem(item.getId()));
            // registerItem with a product's banner drawable id returns the same object as the
            // lookup by index and by id.
            assertSame(item, rm.registerItem(AppUtils.getDrawableIdByName(app, "product" + p + "_banner")));
            assertFalse(item.getPayload().isEmpty());
        }
        assertEquals("com.garveno.smarthdr.premium", rm.getItemAt(0).getId());
        assertEquals("com.garveno.smarthdr.unlock_app", rm.getItemAt(1).getId());
        assertFalse(rm.getItemMap().isEmpty());
    }

    @Test
    public void catalogueParseRules() throws Exception {
        ShopDatabase db = new ShopDatabase(RuntimeEnvironment.getApplication());
        // The 1 before the store line is the key count (0 is rejected below). The key line splits
        // at its first comma only, so the value keeps "k,with,commas".
        String good = "# c\n1\n\n2\n1\nstore,k,with,commas\n1\nid.a\nName A\n1\nstore,sku.a\npay\n7\n1\nfeat\n3\n";
        assertTrue(parse(db, good));
        assertEquals(Collections.singletonMap("store", "k,with,commas"), db.getKeyStore());
        assertEquals("Name A", db.findItemByNumber(7).getName());
        assertSame(db.findItemById("id.a"), db.findItemByFeature("feat", 3));
        // The feature level must match exactly: "feat" at 3 finds the item, at 2 finds nothing.
        assertNull(db.findItemByFeature("feat", 2));

        String[] bad = {
                good.replace("\n2\n1\nstore", "\n2\n0\nstore"),   // no store key
                good.replace("store,k,with,commas", "store"),      // key line without comma
                good.substring(0, good.length() - 3),              // ends early
                good.replace("\n7\n", "\nseven\n"),               // not a number
        };
        // db still holds the good parse, so these checks also show that a failed parse drops the
        // earlier items and clears the loaded flag.
        for (String text : bad) {
            assertFalse(parse(db, text));
            assertFalse(db.isLoaded());
            assertNull(db.findItemById("id.a"));
        }
    }

    @Test
    public void registerRecordsPurchasesInItsFile() {
        Application app = RuntimeEnvironment.getApplication();
        RegisterManager rm = RegisterManager.getInstance(app);
        assertSame(rm, RegisterManager.getInstance(null));
        // Loading fails while no register file exists, and works once createRegisterFile has made
        // one.
        assertFalse(rm.loadRegister());
        assertTrue(rm.createRegisterFile());
        assertTrue(rm.loadRegister());
        assertEquals(0, rm.getStatus("com.garveno.smarthdr.unlock_app"));

        rm.registerItem("com.garveno.smarthdr.unlock_app");
        // A second registerItem for the same id leaves the status at 2.
        rm.registerItem("com.garveno.smarthdr.unlock_app");
        assertEquals(2, rm.getStatus("com.garveno.smarthdr.unlock_app"));
        // getStatusByKey looks items up by title: product1's title leads to unlock_app, and
        // product0's to an unregistered item.
        assertEquals(2, rm.getStatusByKey(app.getString(R.string.product1_title)));
        assertEquals(0, rm.getStatusByKey(app.getString(R.string.product0_title)));

        RegisterManager.resetInstance();
        assertNull(RegisterManager.getInstance(null));
        rm = RegisterManager.getInstance(app);
        // The new instance reads the id from the file, listed once even though it was registered
        // twice.
        assertEquals(Collections.singletonList("com.garveno.smarthdr.unlock_app"), rm.getRegisteredItems());
        assertTrue(rm.createRegisterFile());
        // Creating the register file again over the existing one empties it, so the status drops
        // back to 0.
        assertEquals(0, rm.getStatus("com.garveno.smarthdr.unlock_app"));
    }
}
