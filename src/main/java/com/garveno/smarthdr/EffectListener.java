/*
 * Callbacks that each deliver a result object, together with a purchase or an inventory object
 * where the event has one.
 */
package com.garveno.smarthdr;

/**
 * Listener of AppStoreManager: setup finished, purchase finished, inventory query finished and
 * sku details query finished.
 */
interface EffectListener {
    void onEffectSelected(org.a.a.a.b.e result);

    void onEffectUpdated(org.a.a.a.b.e result, org.a.a.a.b.g purchase);

    void onEffectReset(org.a.a.a.b.e result, org.a.a.a.b.f inventory);

    void onEffectChanged(org.a.a.a.b.e result, org.a.a.a.b.f inventory);
}
