package com.ixnotec.nci;

import android.content.Context;

/**
 * Application-supplied hooks that customise call capture behaviour.
 * 
 */
public abstract class CaptureProvider {

    /**
     * Protected, so only subclasses can construct a provider.
     */
    protected CaptureProvider() {
    }

    /**
     * Get the provider authority.
     * 
     * @return authority; null by default.
     * @deprecated
     */
    @Deprecated
    public String getProviderAuthority() {
        return null;
    }

    /**
     * Get a customer ID.
     * 
     * @return Identifier for a customer; null by default.
     */
    public String getCustomerId() {
        return null;
    }

    /**
     * Query whether a capture attempt for a specific phone number is permitted.
     * 
     * @param context
     *            Running context.
     * @param phoneNumber
     *            Phone Number for which a capture attempt is made.
     * @param applicationCode
     *            Identifies the application that wants to use the number.
     * @return true if the capture attempt is permitted; true by default.
     */
    public boolean shouldIntercept(final Context context, final String phoneNumber, final String applicationCode) {
        // The default allows every capture; subclasses return false to veto a capture for a number
        // or application.
        return true;
    }

    /**
     * Query which audio routing/stream to use for the override prompt.
     * 
     * @param caller
     *            Context of calling entity.
     * @return Value from AudioManager for the preferred stream; 0 by default.
     */
    public int routeAudioPlayback(Context caller) {
        // 0 is returned when a subclass does not choose a stream.
        return 0;
    }

    /**
     * Audio completion hook; does nothing by default.
     * 
     * @param caller
     *            context to associate with this operation.
     */
    public void onAudioCompletion(final Context caller) {
    }

    /**
     * Indicates whether applications are registered by default.
     * 
     * @return true if registered by default.
     */

    public abstract boolean isRegisteredByDefault();

    /**
     * Initialization hook; does nothing by default.
     * 
     * @param context
     *            Running context.
     */
    public void onInitialize(final Context context) {
        // Nothing to do.
    }

}
