/* Stand-in for the in-app billing library the app calls under obfuscated names (org.a.a.*): no store can be had, so it answers unpaid; only a test's own call may give it sku details or an owned purchase. */
package org.a.a.a.b;

/** A purchase. */
public class g {
    /**
     * A plain holder of six purchase fields set once in the constructor; toString shows only the
     * store and sku.
     */
    private String appstoreName;
    private String sku;
    private long purchaseTime;
    private String developerPayload;
    private String originalJson;
    private String signature;

    public g(String appstoreName, String sku, long purchaseTime, String developerPayload, String originalJson, String signature) {
        this.appstoreName = appstoreName;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    /** Sku. */
    public String b() {
        return sku;
    }

    /** Purchase time. */
    public long c() {
        return purchaseTime;
    }

    /** Developer payload. */
    public String d() {
        return developerPayload;
    }

    /** Signed data. */
    public String f() {
        return originalJson;
    }

    /** Signature. */
    public String g() {
        return signature;
    }

    /** Store name. */
    public String h() {
        return appstoreName;
    }

    @Override
    public String toString() {
        return "Purchase(" + appstoreName + "): " + sku;
    }
}
