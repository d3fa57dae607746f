/* Stand-in for the in-app billing library the app calls under obfuscated names (org.a.a.*): no store can be had, so it answers unpaid; only a test's own call may give it sku details or an owned purchase. */
package org.a.a.a.b;

import java.util.List;
import java.util.Map;

/** Inventory: owned purchases and sku details by sku. */
public class f {
    /**
     * Stores the given purchase list and details map as passed.
     */
    private final List<g> purchases;
    private final Map<String, i> details;

    public f(List<g> purchases, Map<String, i> details) {
        this.purchases = purchases;
        this.details = details;
    }

    /** All owned purchases. */
    public List<g> b() {
        return purchases;
    }

    /** Sku details by sku. */
    public Map<String, i> c() {
        return details;
    }
}
