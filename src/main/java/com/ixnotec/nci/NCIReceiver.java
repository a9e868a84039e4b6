/*
 * Handles three kinds of broadcast: outgoing calls, do-not-intercept requests and boot completion;
 * each first needs Core.initializeSafely to succeed. For an outgoing call, interceptCall passes
 * the number through a chain of checks: SKU readiness, the dialed number, the do-not-capture list,
 * the capture table, registration, whether the activity exists, the intercept type, application
 * settings and SKU enablement. Any failed check returns false and the call goes ahead. When every
 * check passes, the capture activity is launched and onReceive cancels the call. Each check logs
 * its elapsed time as the gap since the previous one ended.
 */
package com.ixnotec.nci;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Receives outgoing call broadcasts. If the dialed number is one we wish to capture, the capture activity is launched and the call is
 * cancelled; otherwise the call continues as normal. Also handles do-not-intercept requests and boot completion.
 */
public final class NCIReceiver extends BroadcastReceiver {

    private static final String TAG = "NCIReceiver" + Core.logTagSuffix;

    /**
     * Holds the first matching capture-table row together with the dialed number; number is the
     * full number as dialed, not the network portion used for the lookup.
     */
    private static class CaptureEntry {

        String packageName;

        String className;

        String number;

        String params;

        String applicationCode;

        String interceptType;
    }

    /**
     * Synchronized on the receiver instance, so overlapping deliveries to the same object run one
     * at a time.
     */
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        Core.Logger.debug(TAG, "onReceive -- Action: " + intent.getAction());

        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            long appStart = SystemClock.elapsedRealtime();

            // On failed initialization the result data is left untouched, so the call goes on to
            // the same number.
            if (!Core.initializeSafely(context)) {
                return;
            }

            boolean didIntercept = interceptCall(context, intent);

            // SkuManager.initialize calls onStart on the SKU whatever the decision was; this and
            // every SkuManager call here throw IllegalStateException unless SkuManager.getInstance
            // has already created the SKU.
            SkuManager.initialize();

            if (didIntercept) {
                // Abort the call by returning null
                Core.Logger.debug(TAG, "onReceive -- cancelling the call");
                // In the ordered outgoing-call broadcast, null result data is what stops the call
                // from being placed.
                setResultData(null);

                // The override defaults to true; aborting also keeps lower-priority receivers from
                // seeing the broadcast.
                boolean shouldAbort = Core.getBooleanOverride("NCI_RECEIVER_ABORT_BROADCAST_ON_INTERCEPT", true);
                if (shouldAbort) {
                    Core.Logger.debug(TAG, "onReceive -- aborting broadcast");
                    abortBroadcast();
                }
            }
            long elapsed = SystemClock.elapsedRealtime() - appStart;
            Core.Logger.debug(TAG, "onRecieve -- elapsed time: " + elapsed);
        } else if ("com.ixnotec.nci.intent.action.DO_NOT_INTERCEPT".equals(intent.getAction())) {
            // Make sure we are initialized first
            String number = intent.getStringExtra("com.ixnotec.nci.DO_NOT_INTERCEPT.extra.NUMBER");
            // Number is null when the extra is absent and is passed to OutgoingCallManager as is.
            Core.Logger.debug(TAG, "onReceive ACTION_DO_NOT_INTERCEPT -- Number: " + number);
            if (!Core.initializeSafely(context)) {
                return;
            }

            // 300000 is used only when the intent carries no timeout extra.
            long timeout = intent.getLongExtra("com.ixnotec.nci.DO_NOT_INTERCEPT.extra.TIMEOUT", 300000L);
            OutgoingCallManager.doNotCapture(number, timeout);

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || "android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {
            // Ensure initialization before refreshing the SKU
            if (!Core.initializeSafely(context)) {
                return;
            }
            // Refresh calls onStop on the SKU instance.
            SkuManager.refresh();
        }

    }

    /**
     * Attempt to intercept a broadcast intent associated with an outgoing call.
     * 
     * @param context
     *            context to use when starting the capture activity
     * @param intent
     *            outgoing call intent
     * @return true if the call was intercepted and false otherwise.
     */
    private boolean interceptCall(Context context, Intent intent) {
        Core.Logger.debug(TAG, "interceptCall -- extras: " + ByteUtils.bundleToString(intent.getExtras()));
        long startTime = SystemClock.elapsedRealtime();
        // SKU readiness (isReady) is checked first, so with a SKU that is not ready no number
        // lookup or database query happens.
        boolean shouldIntercept = SkuManager.shouldIntercept();
        long endTime = SystemClock.elapsedRealtime();
        Core.Logger.debug(TAG, "interceptCall -- shouldIntercept elapsed time: " + (endTime - startTime));

        if (!shouldIntercept) {
            Core.Logger.debug(TAG, "Not intercepting: SKU rejection");
            return false;
        }

        String phoneNumber = getInterceptedNumber(intent);

        if (phoneNumber == null) {
            Core.Logger.debug(TAG, "Not intercepting: Phone number is null");
            // Fallback path: the raw extra is read only to decide whether to restore it, and this
            // path never intercepts. If that number is on the do-not-capture list, it is written
            // back as result data so the call still goes to it after an earlier receiver cleared
            // the result.
            String phoneNumberFromExtras = retrievePhoneNumber(intent);
            if (null == phoneNumberFromExtras) {
                Core.Logger.debug(TAG, "phoneNumberFromExtras is null");
                return false;
            } else {
                boolean bShouldNotCapture = OutgoingCallManager.shouldNotCapture(phoneNumberFromExtras);
                Core.Logger.debug(TAG, "Non null phoneNumberFromExtras, shouldNotCapture: " + bShouldNotCapture);
                if (bShouldNotCapture) {
                    Core.Logger.debug(TAG, "Detected outgoing call interference from another app");
                    setResultData(phoneNumberFromExtras);
                }
                return false;
            }
        }

        Core.Logger.debug(TAG, "Intercepted phone number is " + phoneNumber);
        boolean shouldNotCapture = OutgoingCallManager.shouldNotCapture(phoneNumber);
        // Chaining startTime to the previous endTime makes this timing also cover
        // getInterceptedNumber and the null check.
        startTime = endTime;
        endTime = SystemClock.elapsedRealtime();
        Core.Logger.debug(TAG, "interceptCall -- shouldNotCapture elapsed time: " + (endTime - startTime));
        if (shouldNotCapture) {
            Core.Logger.debug(TAG, "Not intercepting: Outgoing call is marked as do-not-capture by NCI");
            return false;
        }

        // The intercepted phone number must match a capture entry.
        CaptureEntry entry = findCaptureEntry(context, phoneNumber);
        startTime = endTime;
        endTime = SystemClock.elapsedRealtime();
        Core.Logger.debug(TAG, "interceptCall -- findNumberInCaptureTable elapsed time: " + (endTime - startTime));
        if (entry == null) {
            Core.Logger.debug(TAG, "Not intercepting: Intercepted Number is not in Capture list");
            return false;
        }

        // The component of that capture entry must be registered.
        String componentName = buildComponentKey(entry);

        boolean isAppRegistered = isRegisteredApplication(context, componentName);
        startTime = endTime;
        endTime = SystemClock.elapsedRealtime();
        Core.Logger.debug(TAG, "interceptCall -- isRegistered elapsed time: " + (endTime - startTime));
        if (!isAppRegistered) {
            Core.Logger.debug(TAG, "Not intercepting: Application is not registered");
            return false;
        }

        // The check is done before the intercept type is read, so delayed launches also need the
        // activity to exist.
        ComponentName activityName = new ComponentName(entry.packageName, entry.className);
        boolean canLaunchActivity = checkActivityExists(context, activityName);
        startTime = endTime;
        endTime = SystemClock.elapsedRealtime();
        Core.Logger.debug(TAG, "interceptCall -- checkForActivity elapsed time: " + (endTime - startTime));
        if (!canLaunchActivity) {
            Core.Logger.debug(TAG, "Not intercepting: failure resolving intent");
            return false;
        }

        // The intercept type of that capture entry decides whether to launch the activity
        // while the call goes ahead, or to cancel the call and launch it. The latter is
        // done only after the application settings check and the audio step both pass.
        if ("launchAtCallBegin".equals(entry.interceptType)) {
            Core.Logger.debug(TAG, "interceptCall -- launching activity, not ending call, not playing audio");
            // Launch the activity after a configurable delay
            LaunchActivityTask launchActivityTask = new LaunchActivityTask(context, entry);
            // 5000 is the default unless the DELAYED_LAUNCH_DELAY override says otherwise.
            long delay = Core.getLongOverride("DELAYED_LAUNCH_DELAY", 5000L);
            // A new Timer thread is created per call; the task cancels it once it has run.
            launchActivityTask.timer = new Timer();
            // The task runs on the Timer's own thread after the receiver has returned.
            launchActivityTask.timer.schedule(launchActivityTask, delay);
            return false;
        }

        // The application settings hook gets both the dialed number and the component key.
        boolean bApplicationSettingsIntercept = Core.shouldIntercept(phoneNumber, componentName);

        startTime = endTime;
        endTime = SystemClock.elapsedRealtime();
        Core.Logger.debug(TAG, "interceptCall -- applicationSettingsShouldIntercept elapsed time: " + (endTime - startTime));
        if (!bApplicationSettingsIntercept) {
            Core.Logger.debug(TAG, "Not intercepting: application cancelled intercept");
            return false;
        }

        // Play audio prompt.
        boolean audioSucceeded = SkuManager.isEnabledFor(entry.applicationCode);
        startTime = endTime;
        endTime = SystemClock.elapsedRealtime();
        Core.Logger.debug(TAG, "interceptCall -- playAudio elapsed time: " + (endTime - startTime));
        if (!audioSucceeded) {
            Core.Logger.debug(TAG, "Not intercepting: failure playing audio");
            return false;
        }

        // Cancels the call only if startActivity did not throw ActivityNotFoundException.
        return launchCaptureActivity(context, entry);
    }

    // Retrieves the dialed number from the broadcast's result data and/or the intent extra,
    // as allowed by the configuration overrides.
    private String getInterceptedNumber(Intent intent) {
        String interceptedNumber = null;

        // Should we try to capture the number from Result Data
        boolean getNumberFromResult = Core.getBooleanOverride("NCI_RECEIVER_RETRIEVE_NUMBER_FROM_RESULT_DATA", true);
        if (getNumberFromResult) {
            String resultData = getResultData();
            Core.Logger.debug(TAG, "retrievePhoneNumber -- resultData: " + resultData);
            if (resultData != null) {
                return resultData;
            }
        }

        // Should we try to capture the number from the intent extras
        boolean getNumberFromIntentExtra = Core.getBooleanOverride("NCI_RECEIVER_RETRIEVE_NUMBER_FROM_INTENT_EXTRA",
                !getNumberFromResult);
        if (getNumberFromIntentExtra) {
            return retrievePhoneNumber(intent);
        }

        // Warns only when result-data retrieval is off and the extra was not read either.
        if (!getNumberFromResult) {
            Log.w("NCI", "NCIReceiver -- all phone number retrieval methods were overridden");
        }

        return interceptedNumber;
    }

    private String retrievePhoneNumber(Intent intent) {
        String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        Core.Logger.debug(TAG, "retrievePhoneNumber -- intent extra: " + phoneNumber);
        return phoneNumber;
    }

    private CaptureEntry findCaptureEntry(Context context, String phoneNumber) {
        // Only the network portion of the number is used as the query key.
        String networkNumber = Core.extractNetworkPortion(phoneNumber);
        long startQuery = SystemClock.elapsedRealtime();
        Vector<ContentValues> captures = NciDatabaseHelper.getInterceptRows(networkNumber);
        long endQuery = SystemClock.elapsedRealtime();
        long elapsed = endQuery - startQuery;
        Core.Logger.debug(TAG, "findNumberInCaptureTable -- Query for " + networkNumber + " -- elapsed time: " + elapsed);
        // With several matching rows only the first is used, in whatever order getInterceptRows
        // returns them.
        if (captures.size() > 0) {
            ContentValues capture = captures.get(0);
            CaptureEntry entry = new CaptureEntry();

            entry.number = phoneNumber;
            entry.applicationCode = capture.getAsString("name");
            entry.packageName = capture.getAsString("package");
            entry.className = capture.getAsString("class");
            entry.params = capture.getAsString("params");
            entry.interceptType = capture.getAsString("intercept_type");

            return entry;
        }

        return null;
    }

    private String buildComponentKey(CaptureEntry entry) {
        return entry.packageName + "/" + entry.className;
    }

    /**
     * Static so the delayed LaunchActivityTask can call it without a receiver instance.
     */
    private static boolean launchCaptureActivity(Context context, CaptureEntry entry) {

        try {
            // Create the intent to launch the activity.
            Intent startActivityIntent = new Intent();
            ComponentName componentName = new ComponentName(entry.packageName, entry.className);
            startActivityIntent.setComponent(componentName);

            // Flags to allow us to launch a new activity.
            startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Number and params to capture.
            startActivityIntent.putExtra("com.ixnotec.nci.capture.number", entry.number);
            startActivityIntent.putExtra("com.ixnotec.nci.capture.params", entry.params);
            startActivityIntent.putExtra("com.ixnotec.nci.capture.applicationCode", entry.applicationCode);
            // The timestamp is wall-clock milliseconds taken at launch time.
            startActivityIntent.putExtra("com.ixnotec.nci.capture.timestamp", System.currentTimeMillis());

            Core.Logger.debug(TAG, "launchActivity -- component: " + componentName.toString() + ", sNumber: " + entry.number + ", sParams: "
                    + entry.params);
            Core.Logger.debug(TAG, "Launching Intent: " + startActivityIntent.toString());
            context.startActivity(startActivityIntent);
            // Event type 1 is recorded only after startActivity returned normally, with the
            // application code, number and intercept type.
            SkuManager.recordEvent(1, new String[] { entry.applicationCode, entry.number, entry.interceptType });
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e("NCI", "NCIReceiver -- Failure starting Activity: " + e.toString());
            return false;
        }
    }

    private static class LaunchActivityTask extends TimerTask {
        final Context context;
        final CaptureEntry entry;
        /**
         * The timer is assigned after construction and before schedule; run relies on it being
         * set.
         */
        Timer timer;

        LaunchActivityTask(Context context, CaptureEntry entry) {
            this.context = context;
            this.entry = entry;
        }

        @Override
        public void run() {
            // The result is ignored because the call has already gone ahead.
            launchCaptureActivity(context, entry);
            // Cancelling ends the Timer thread after this single run.
            timer.cancel();
        }
    }

    private boolean isRegisteredApplication(Context context, String componentName) {

        // Codes 1 and 2 decide directly; any other value falls back to the registered-by-default
        // setting.
        int registrationType = NciApi.checkRegistration(componentName);

        // 1: registered
        if (1 == registrationType) {
            return true;
        }

        // 2: unregistered
        if (2 == registrationType) {
            return false;
        }

        // If undefined then check if the app is registered by default
        return Core.isRegisteredByDefault();
    }

    private boolean checkActivityExists(Context context, ComponentName activityName) {

        Core.Logger.debug(TAG, "checkForActivity -- component: " + activityName.toString());
        // Verify that the Activity exists so that it may be launched.
        PackageManager packageManager = context.getPackageManager();

        try {
            // Flags 0 only tests that the component is installed; a missing one throws
            // NameNotFoundException.
            packageManager.getActivityInfo(activityName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Core.Logger.debug(TAG, "checkForActivity: " + e.toString());
            return false;
        }
    }
}
