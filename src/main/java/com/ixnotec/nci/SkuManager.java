package com.ixnotec.nci;

import android.app.Activity;

final class SkuManager {

    /**
     * Guarded by lock. getInstance creates a DefaultSku lazily, while all other methods require an
     * instance to exist already.
     */
    private static BaseSku instance;

    private static final Object lock = new Object();

    static BaseSku getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new DefaultSku();
            }
            return instance;
        }
    }

    /**
     * Record an event.
     * 
     * @param eventType
     *            Type of event being recorded.
     * @param parameters
     *            Parameters associated with the event.
     */
    static void recordEvent(int eventType, String[] parameters) {
        // Events are delivered through the SKU's onRequestPermissionsResult with the given type
        // and parameters.
        getSkuOrThrow().onRequestPermissionsResult(eventType, parameters);
    }

    /**
     * Pass an activity to the SKU.
     * 
     * @param activity
     *            Activity to use.
     */
    static void onActivity(Activity activity) {
        getSkuOrThrow().onAttachActivity(activity);
    }

    /**
     * Attempt to register a product with a key.
     * 
     * @param sku
     *            product license which user would like to apply.
     * @param key
     *            key to apply to the product.
     * @throws WrappedException
     *             if there is a problem storing the key.
     */
    static void register(String sku, String key) throws WrappedException {
        getSkuOrThrow().storeValue(sku, key);
    }

    /**
     * Query whether an application is allowed to call.
     * 
     * @param application
     *            name of application.
     * @return true if application is allowed to call.
     */
    static boolean isEnabledFor(String application) {
        return getSkuOrThrow().isCallAllowed(application);
    }

    /**
     * Query the status for an application.
     * 
     * @param application
     *            name of application.
     * @return status value from the SKU.
     */
    static int getStatus(String application) {
        return getSkuOrThrow().getStatus(application);
    }

    /**
     * Forward an override flag for an application to the SKU.
     * 
     * @param application
     *            name of application.
     * @param flag
     *            flag passed to the SKU.
     */
    static void unregister(String application, String flag) {
        getSkuOrThrow().setOverride(application, flag);
    }

    /**
     * Query the SKU's expiry check.
     * 
     * @return result of the SKU's expiry check.
     */
    static boolean isActive() {
        // Returns the SKU's isExpired result unchanged, so true means expired, not active.
        return getSkuOrThrow().isExpired();
    }

    /**
     * Initialize SKU.
     */
    static void initialize() {
        getSkuOrThrow().onStart();
    }

    /**
     * Refresh SKU for boot-completed case.
     */
    static void refresh() {
        // Boot handling calls the SKU's onStop.
        getSkuOrThrow().onStop();
    }

    /**
     * Reset underlying implementations.
     */
    static void reset() {
        getSkuOrThrow().release();
    }

    /**
     * Query whether calls should be intercepted under the current SKU.
     * 
     * @return true if interception is allowed.
     */
    static boolean shouldIntercept() {
        return getSkuOrThrow().isReady();
    }

    /*
     * Non-public methods
     */
    private static BaseSku getSkuOrThrow() {
        synchronized (lock) {
            if (instance == null) {
                throw new IllegalStateException("SKU is not initialized");
            }
            return instance;
        }
    }
}
