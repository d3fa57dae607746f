/* Stand-in for the in-app billing library the app calls under obfuscated names (org.a.a.*): no store can be had, so it answers unpaid; only a test's own call may give it sku details or an owned purchase. */
package org.a.a.a.b;

/** Store details of a sku. */
public class i {
    /**
     * Holds a sku and its price text; only the price has a getter.
     */
    private final String sku;
    private final String price;

    public i(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    /** Price text. */
    public String b() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " " + price;
    }
}
