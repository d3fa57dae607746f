/* Stand-in for the in-app billing library the app calls under obfuscated names (org.a.a.*): no store can be had, so it answers unpaid; only a test's own call may give it sku details or an owned purchase. */
package org.a.a;

/** A wrong sku mapping. */
public class h extends Exception {
    public h(String message) {
        super(message);
    }
}
