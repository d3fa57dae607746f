/* Stand-in for the in-app billing library the app calls under obfuscated names (org.a.a.*): no store can be had, so it answers unpaid; only a test's own call may give it sku details or an owned purchase. */
package org.a.a;

import java.util.HashMap;
import java.util.Map;

/** Sku manager: maps an app sku to each store's sku. */
public class g {
    private static final g instance = new g();
    private final Map<String, Map<String, String>> skus = new HashMap<>();

    public static g a() {
        return instance;
    }

    /** Maps sku for the store storeName to storeSku. */
    public g a(String sku, String storeName, String storeSku) throws h {
        if (sku == null || storeName == null || storeSku == null || sku.isEmpty() || storeName.isEmpty() || storeSku.isEmpty())
            throw new h("Empty sku mapping");
        Map<String, String> m = skus.get(storeName);
        if (m == null) skus.put(storeName, m = new HashMap<>());
        m.put(sku, storeSku);
        return this;
    }
}
