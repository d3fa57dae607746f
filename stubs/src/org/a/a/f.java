/* Stand-in for the in-app billing library the app calls under obfuscated names (org.a.a.*): no store can be had, so it answers unpaid; only a test's own call may give it sku details or an owned purchase. */
package org.a.a;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import org.a.a.a.b.d;
import org.a.a.a.b.e;
import org.a.a.a.b.g;
import org.a.a.a.b.i;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The billing helper. Callbacks are posted to the main thread. */
public class f {

    /** Name of the stand-in store. */
    public static final String STORE_NAME = "stand-in store";

    /**
     * Every callback goes through post, which drops it once d() has run. Setup posts success and
     * sets the state to 0. A purchase is always refused with code 3 and a toast. An inventory
     * query gives a copy of the test-set owned purchases, but fails with code 4 at the first asked
     * sku that has no test details. The options builder keeps only the store keys and ignores the
     * mode and strategy ints.
     */
    private static final List<g> ownedForTest = new ArrayList<>();
    private static final Map<String, i> detailsForTest = new HashMap<>();

    /** Test only: the inventory will hold these owned purchases. */
    public static void setOwnedForTest(g... purchases) {
        ownedForTest.clear();
        for (g p : purchases) ownedForTest.add(p);
    }

    /** Test only: the store will know these sku details. */
    public static void setDetailsForTest(Map<String, i> details) {
        detailsForTest.clear();
        if (details != null) detailsForTest.putAll(details);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int setupState = -1;
    private boolean disposed = false;

    public f(Context context, c options) {
    }

    /** Setup state: 0 once set up. */
    public int a() {
        return setupState;
    }

    /** Starts the setup. */
    public void a(final d.b listener) {
        post(new Runnable() {
            public void run() {
                setupState = 0;
                listener.a(new e(0, "Setup successful."));
            }
        });
    }

    /** Purchase flow: the stand-in store sells nothing and tells the user so briefly. */
    public void a(final FragmentActivity activity, String sku, int requestCode, final d.a listener, String payload) {
        post(new Runnable() {
            public void run() {
                e refusal = new e(3, "Billing unavailable: the stand-in store sells nothing.");
                Toast.makeText(activity, refusal.b(), Toast.LENGTH_SHORT).show();
                listener.a(refusal, null);
            }
        });
    }

    /** No store activity is ever started, so no result is the store's. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Inventory of owned purchases. */
    public void a(boolean querySkuDetails, d.c listener) {
        a(querySkuDetails, null, listener);
    }

    /** Inventory of owned purchases and, when asked, the details of the given skus. */
    public void a(final boolean querySkuDetails, final List<String> skus, final d.c listener) {
        post(new Runnable() {
            public void run() {
                Map<String, i> details = new HashMap<>();
                if (querySkuDetails && skus != null) {
                    for (String sku : skus) {
                        if (!detailsForTest.containsKey(sku)) {
                            listener.a(new e(4, "Sku details unavailable: " + sku), null);
                            return;
                        }
                        details.put(sku, detailsForTest.get(sku));
                    }
                }
                listener.a(new e(0, "Inventory refresh successful."),
                        new org.a.a.a.b.f(new ArrayList<>(ownedForTest), details));
            }
        });
    }

    /** Name of the connected store. */
    public String b() {
        return STORE_NAME;
    }

    /** Releases the helper: no callback arrives afterwards. */
    public void d() {
        disposed = true;
        setupState = -1;
    }

    private void post(final Runnable task) {
        handler.post(new Runnable() {
            public void run() {
                if (!disposed) task.run();
            }
        });
    }

    /** Helper options. */
    public static class c {
        private final Map<String, String> storeKeys;

        c(Map<String, String> storeKeys) {
            this.storeKeys = storeKeys;
        }

        /** Store name to store key. */
        public Map<String, String> h() {
            return storeKeys;
        }

        /** Options builder. */
        public static class a {
            private final Map<String, String> storeKeys = new HashMap<>();

            /** Adds store keys. */
            public a a(Map<String, String> keys) {
                if (keys != null) storeKeys.putAll(keys);
                return this;
            }

            /** Verify mode. */
            public a a(int mode) {
                return this;
            }

            /** Store search strategy. */
            public a b(int strategy) {
                return this;
            }

            public c a() {
                return new c(storeKeys);
            }
        }
    }
}
