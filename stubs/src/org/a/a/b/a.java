/* Stand-in for the in-app billing library the app calls under obfuscated names (org.a.a.*): no store can be had, so it answers unpaid; only a test's own call may give it sku details or an owned purchase. */
package org.a.a.b;

import java.util.Map;

/** Collection helpers. */
public class a {
    /** True for a null or empty map. */
    public static boolean a(Map<?, ?> map) {
        // Treats null like an empty map.
        return map == null || map.isEmpty();
    }
}
