/* Stand-in for the in-app billing library the app calls under obfuscated names (org.a.a.*): no store can be had, so it answers unpaid; only a test's own call may give it sku details or an owned purchase. */
package org.a.a.a.b;

/** Result of a billing operation: response 0 is success. */
public class e {
    /**
     * Holds a response code and message; only code 0 counts as success.
     */
    private final int response;
    private final String message;

    public e(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int a() {
        return response;
    }

    public String b() {
        return message;
    }

    /** Success. */
    public boolean c() {
        return response == 0;
    }

    /** Failure. */
    public boolean d() {
        return !c();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
