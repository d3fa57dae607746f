/* Stand-in for the in-app billing library the app calls under obfuscated names (org.a.a.*): no store can be had, so it answers unpaid; only a test's own call may give it sku details or an owned purchase. */
package org.a.a.b;

/** Logging switch. */
public class b {
    /**
     * Stores a logging flag set by a(boolean).
     */
    static boolean enabled = false;

    public static void a(boolean enable) {
        enabled = enable;
    }
}
