/* Stand-in for the in-app billing library the app calls under obfuscated names (org.a.a.*): no store can be had, so it answers unpaid; only a test's own call may give it sku details or an owned purchase. */
package org.a.a.a.b;

/** The helper's listeners. */
public class d {
    /** Purchase finished. */
    public interface a {
        /**
         * Three single-method callbacks, each given a result e first.
         */
        void a(e result, g purchase);
    }

    /** Setup finished. */
    public interface b {
        void a(e result);
    }

    /** Inventory query finished. */
    public interface c {
        void a(e result, f inventory);
    }
}
