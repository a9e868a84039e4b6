/*
 * Reads and writes the SDK's persistent settings through static helpers backed by
 * SharedPreferences. Most values live in one private preferences file reached through
 * QuadeNiaSDKFacade.getApplicationContext(); the GCM keys use the default shared preferences
 * instead. Timestamps are kept as longs, and several time keys are also exposed as a Calendar and
 * as a date string, converted by DateUtils. A null context makes readers return their default and
 * writers store nothing. Writes use commit(), so they finish before returning.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.UUID;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.DateUtils;
import jp.co.quadenia.mobileselectsdk.network.Logger;

public class SdkPreferences {

    /**
     * Writes 0, the same value getJSTimeout returns for a missing key, so a cleared timeout and
     * one never set read alike.
     */
    public static void clearJSTimeout() {
        setJSTimeout(0);
    }

    /**
     * Defaults to "", which the permission methods treat as no stored permission.
     */
    protected static String getAppPermission() {
        return getString("app.permission", "");
    }

    /**
     * A null application context fails the instanceof test in getBooleanPref, so defaultValue
     * comes back.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return getBooleanPref(QuadeNiaSDKFacade.getApplicationContext(), key, defaultValue);
    }

    /**
     * This key has three views over one stored long: the raw long, a Calendar and a date string.
     * All of them read and write the same entry, so writing through one changes what the others
     * return.
     */
    public static Calendar getCalendarFirstBootNCI() {
        return getCalenderFromLong("first_boot_nci");
    }

    public static Calendar getCalendarInitializedDate() {
        return getCalenderFromLong("initialized.date");
    }

    /**
     * "first_intercept" has the same three views: getFirstIntercept, getDateStringFirstIntercept
     * and this Calendar getter, with matching setters.
     */
    public static Calendar getCalenderFirstIntercept() {
        return getCalenderFromLong("first_intercept");
    }

    /**
     * A missing key is passed to DateUtils as 0; whatever DateUtils makes of 0 is what callers get
     * for a time never set.
     */
    public static Calendar getCalenderFromLong(String key) {
        return DateUtils.getCalendarFromLong(getLong(key, 0));
    }

    /**
     * The JS timeout key is shared with getJSTimeout, setJSTimeout and clearJSTimeout.
     */
    public static Calendar getCalenderJSTimeout() {
        return getCalenderFromLong("smartivr.javascript.timeout");
    }

    public static Calendar getCalenderNextDownloadSettings() {
        return getCalenderFromLong("nextsend.download.settings");
    }

    public static Calendar getCalenderNextSendFirstBootNCI() {
        return getCalenderFromLong("nextsend.firstboot.nci");
    }

    public static Calendar getCalenderNextSendFirstIntercept() {
        return getCalenderFromLong("nextsend.firstintercept");
    }

    public static Calendar getCalenderNextSendInitializedDate() {
        return getCalenderFromLong("nextsend.initialized.date");
    }

    public static Calendar getCalenderNextSendIntercept() {
        return getCalenderFromLong("nextsend.intercept");
    }

    public static String getDateStringFirstBootNCI() {
        return getDateStringFromLong("first_boot_nci");
    }

    public static String getDateStringFirstIntercept() {
        return getDateStringFromLong("first_intercept");
    }

    /**
     * Same path as getCalenderFromLong but formatted as text by DateUtils; a missing key also
     * reaches it as 0.
     */
    public static String getDateStringFromLong(String key) {
        return DateUtils.getDateStringFromLong(getLong(key, 0));
    }

    public static String getDateStringInitializedDate() {
        return getDateStringFromLong("initialized.date");
    }

    public static String getDateStringJSTimeout() {
        return getDateStringFromLong("smartivr.javascript.timeout");
    }

    public static String getDateStringNextDownloadSettings() {
        return getDateStringFromLong("nextsend.download.settings");
    }

    public static String getDateStringNextSendFirstBootNCI() {
        return getDateStringFromLong("nextsend.firstboot.nci");
    }

    public static String getDateStringNextSendFirstIntercept() {
        return getDateStringFromLong("nextsend.firstintercept");
    }

    public static String getDateStringNextSendInitializedDate() {
        return getDateStringFromLong("nextsend.initialized.date");
    }

    public static String getDateStringNextSendIntercept() {
        return getDateStringFromLong("nextsend.intercept");
    }

    /**
     * Unlike the private-file readers, this one uses the default shared preferences and has no
     * try/catch, so a value of another type under the key throws ClassCastException to the caller.
     */
    public static int getDefPrefInt(String key, int defaultValue) {
        Context context = QuadeNiaSDKFacade.getApplicationContext();
        if ((context instanceof Context)) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
        }

        return defaultValue;
    }

    public static String getDefPrefString(String key, String defaultValue) {
        Context context = QuadeNiaSDKFacade.getApplicationContext();
        if ((context instanceof Context)) {
            return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        }

        return defaultValue;
    }

    public static long getFirstBootNCI() {
        return getLong("first_boot_nci", 0);
    }

    public static long getFirstIntercept() {
        return getLong("first_intercept", 0);
    }

    /**
     * Integer.MIN_VALUE is returned when no version was stored.
     */
    public static int getGCMAppVersion() {
        return getDefPrefInt("GcmNotificationAppVersion", Integer.MIN_VALUE);
    }

    /**
     * Returns "" when no registration id is stored.
     */
    public static String getGCMRegistrationID() {
        return getDefPrefString("GcmNotificationRegistrationId", "");
    }

    public static long getInitializedDate() {
        return getLong("initialized.date", 0);
    }

    /**
     * A new Throwable is handed to Logger along with the value; its stack trace records which
     * caller asked.
     */
    public static boolean getInitializedNCI() {
        boolean initialized = getBoolean("initialized.nci", false);
        Logger.logDebug("getInitializedNCI", "return " + initialized, new Throwable());
        return initialized;
    }

    /**
     * Reads from the private file, not the default preferences used by getDefPrefInt.
     */
    public static int getInteger(String key, int defaultValue) {
        return getIntPref(QuadeNiaSDKFacade.getApplicationContext(), key, defaultValue);
    }

    public static long getJSTimeout() {
        return getLong("smartivr.javascript.timeout", 0);
    }

    /**
     * Every long-backed key in the class goes through here, so they all share the private file.
     */
    public static long getLong(String key, long defaultValue) {
        return getLongPref(QuadeNiaSDKFacade.getApplicationContext(), key, defaultValue);
    }

    public static long getNextDownloadSettings() {
        return getLong("nextsend.download.settings", 0);
    }

    public static long getNextSendFirstBootNCI() {
        return getLong("nextsend.firstboot.nci", 0);
    }

    public static long getNextSendFirstIntercept() {
        return getLong("nextsend.firstintercept", 0);
    }

    public static long getNextSendInitializedDate() {
        return getLong("nextsend.initialized.date", 0);
    }

    public static long getNextSendIntercept() {
        return getLong("nextsend.intercept", 0);
    }

    /**
     * Returns 0 when no intercept was ever counted.
     */
    public static long getNumberOfIntercept() {
        return getLong("number_of_intercept", 0);
    }

    /**
     * "registered.nci" and "initialized.nci" are plain booleans in the private file, false when
     * unset.
     */
    public static boolean getRegisteredNCI() {
        return getBoolean("registered.nci", false);
    }

    public static String getString(String key, String defaultValue) {
        return getStringPref(QuadeNiaSDKFacade.getApplicationContext(), key, defaultValue);
    }

    /**
     * Returns the commit result, which getOrCreateUuid uses to decide whether the new id is
     * returned.
     */
    private static boolean storeUuid(Context context, String uuid) {
        return putStringPref(context, "mssdk.uuid", uuid);
    }

    public static void setBoolean(String key, boolean value) {
        putBooleanPref(QuadeNiaSDKFacade.getApplicationContext(), key, value);
    }

    public static void setCalenderFirstBootNCI(Calendar datetime) {
        setCalenderToLong("first_boot_nci", datetime);
    }

    public static void setCalenderFirstIntercept(Calendar datetime) {
        setCalenderToLong("first_intercept", datetime);
    }

    public static void setCalenderInitializedDate(Calendar datetime) {
        setCalenderToLong("initialized.date", datetime);
    }

    public static void setCalenderJSTimeout(Calendar datetime) {
        setCalenderToLong("smartivr.javascript.timeout", datetime);
    }

    public static void setCalenderNextDownloadSettings(Calendar datetime) {
        setCalenderToLong("nextsend.download.settings", datetime);
    }

    public static void setCalenderNextSendFirstBootNCI(Calendar datetime) {
        setCalenderToLong("nextsend.firstboot.nci", datetime);
    }

    public static void setCalenderNextSendFirstIntercept(Calendar datetime) {
        setCalenderToLong("nextsend.firstintercept", datetime);
    }

    public static void setCalenderNextSendInitializedDate(Calendar datetime) {
        setCalenderToLong("nextsend.initialized.date", datetime);
    }

    public static void setCalenderNextSendIntercept(Calendar datetime) {
        setCalenderToLong("nextsend.intercept", datetime);
    }

    /**
     * Writes only when DateUtils yields a non-negative long; otherwise the old stored value stays.
     * A result of -1, for example, changes nothing.
     */
    public static void setCalenderToLong(String key, Calendar datetime) {
        long time = DateUtils.getLongFromCalender(datetime);
        if (time >= 0) {
            setLong(key, time);
        }
    }

    public static void setDateStringFirstBootNCI(String dateString) {
        setDateStringToLong("first_boot_nci", dateString);
    }

    public static void setDateStringFirstIntercept(String dateString) {
        setDateStringToLong("first_intercept", dateString);
    }

    public static void setDateStringInitializedDate(String dateString) {
        setDateStringToLong("initialized.date", dateString);
    }

    public static void setDateStringJSTimeout(String dateString) {
        setDateStringToLong("smartivr.javascript.timeout", dateString);
    }

    public static void setDateStringNextDownloadSettings(String dateString) {
        setDateStringToLong("nextsend.download.settings", dateString);
    }

    public static void setDateStringNextSendFirstBootNCI(String dateString) {
        setDateStringToLong("nextsend.firstboot.nci", dateString);
    }

    public static void setDateStringNextSendFirstIntercept(String dateString) {
        setDateStringToLong("nextsend.firstintercept", dateString);
    }

    public static void setDateStringNextSendInitializedDate(String dateString) {
        setDateStringToLong("nextsend.initialized.date", dateString);
    }

    public static void setDateStringNextSendIntercept(String dateString) {
        setDateStringToLong("nextsend.intercept", dateString);
    }

    /**
     * Same rule as setCalenderToLong: a negative result from parsing the string leaves the key
     * untouched.
     */
    public static void setDateStringToLong(String key, String dateString) {
        long time = DateUtils.getLongFromDateString(dateString);
        if (time >= 0) {
            setLong(key, time);
        }
    }

    /**
     * Writes into the default shared preferences with commit(); a null context skips the write and
     * the commit result is discarded.
     */
    public static void setDefPrefInt(String key, int value) {
        Context context = QuadeNiaSDKFacade.getApplicationContext();
        if ((context instanceof Context)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
        }
    }

    public static void setDefPrefString(String key, String value) {
        Context context = QuadeNiaSDKFacade.getApplicationContext();
        if ((context instanceof Context)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
        }
    }

    public static void setFirstBootNCI(long timestamp) {
        setLong("first_boot_nci", timestamp);
    }

    public static void setFirstIntercept(long timestamp) {
        setLong("first_intercept", timestamp);
    }

    public static void setGCMAppVersion(int appVersion) {
        setDefPrefInt("GcmNotificationAppVersion", appVersion);
    }

    public static void setGCMRegistrationID(String registrationId) {
        setDefPrefString("GcmNotificationRegistrationId", registrationId);
    }

    public static void setInitializedDate(long timestamp) {
        setLong("initialized.date", timestamp);
    }

    /**
     * Logs the new value with a fresh Throwable, so the stack trace shows who changed it, before
     * storing it.
     */
    public static void setInitializedNCI(boolean initialized) {
        Logger.logDebug("setInitializedNCI", "change to " + initialized, new Throwable());
        setBoolean("initialized.nci", initialized);
    }

    /**
     * Stores into the private file; the commit result from putIntPref is dropped.
     */
    public static void setInteger(String key, int value) {
        putIntPref(QuadeNiaSDKFacade.getApplicationContext(), key, value);
    }

    /**
     * Stores the raw long; the Calendar and date-string setters for this key write the same entry
     * after conversion.
     */
    public static void setJSTimeout(long timestamp) {
        setLong("smartivr.javascript.timeout", timestamp);
    }

    /**
     * Drops putLongPref's commit result, so callers of every long setter cannot see a failed
     * write.
     */
    public static void setLong(String key, long value) {
        putLongPref(QuadeNiaSDKFacade.getApplicationContext(), key, value);
    }

    public static void setNextDownloadSettings(long timestamp) {
        setLong("nextsend.download.settings", timestamp);
    }

    /**
     * Reads the count, adds one, stores it and returns the new count: a stored 4 becomes 5, and a
     * missing key gives 1. The value is returned whether or not the write committed.
     */
    public static long setNextNumberOfIntercept() {
        long next = getNumberOfIntercept() + 1;
        setNumberOfIntercept(next);
        return next;
    }

    public static void setNextSendFirstBootNCI(long timestamp) {
        setLong("nextsend.firstboot.nci", timestamp);
    }

    public static void setNextSendFirstIntercept(long timestamp) {
        setLong("nextsend.firstintercept", timestamp);
    }

    public static void setNextSendInitializedDate(long timestamp) {
        setLong("nextsend.initialized.date", timestamp);
    }

    public static void setNextSendIntercept(long timestamp) {
        setLong("nextsend.intercept", timestamp);
    }

    public static void setNumberOfIntercept(long number) {
        setLong("number_of_intercept", number);
    }

    public static void setRegisteredNCI(boolean registered) {
        setBoolean("registered.nci", registered);
    }

    public static void setString(String key, String value) {
        putStringPref(QuadeNiaSDKFacade.getApplicationContext(), key, value);
    }

    /**
     * Used by both permission methods to remember the last non-empty permission passed in.
     */
    protected static void setAppPermission(String appPermission) {
        setString("app.permission", appPermission);
    }

    /**
     * "nextsend.operation" is read as a Calendar here, written as a Calendar by
     * setNextOperationCalendar and as a raw long by setNextOperation.
     */
    protected static Calendar getNextOperationCalendar() {
        return getCalenderFromLong("nextsend.operation");
    }

    protected static void setNextOperationCalendar(Calendar calendar) {
        setCalenderToLong("nextsend.operation", calendar);
    }

    /**
     * Returns -1 when nothing has been stored; the value read is logged before returning.
     */
    protected static int getIconShouldAppear() {
        int x = getInteger("icon.should.appear", -1);
        Logger.logDebug(SdkPreferences.class.getSimpleName(), String.format("getIconShouldAppear() return %d", x));
        return x;
    }

    protected static void setIconShouldAppear(int shouldappear) {
        Logger.logDebug(SdkPreferences.class.getSimpleName(), String.format("setIconShouldAppear(%d)", shouldappear));
        setInteger("icon.should.appear", shouldappear);
    }

    /**
     * Takes the context from the caller rather than the facade, and falls back to
     * OptStatusManager.defaultOptJson when the key is missing.
     */
    protected static String getOptList(Context context) {
        return getStringPref(context, "opt.list", OptStatusManager.defaultOptJson);
    }

    /**
     * Returns the commit result, which is false for a null context or a thrown exception.
     */
    protected static boolean setOptList(Context context, String optListStr) {
        return putStringPref(context, "opt.list", optListStr);
    }

    protected static void setNextOperation(long nextOperation) {
        setLong("nextsend.operation", nextOperation);
    }

    /**
     * All private-file readers share this shape: a null context skips straight to defaultValue,
     * and any exception, such as a stored value of another type, is logged and also yields
     * defaultValue.
     */
    static int getIntPref(Context context, String key, int defaultValue) {
        if ((context instanceof Context)) {
            try {
                // Every accessor uses this same file name with MODE_PRIVATE. Changing it in
                // one place would split the stored data.
                return context.getSharedPreferences("jp.co.quadenia.mobileselectsdk.mssdkprefs", Context.MODE_PRIVATE).getInt(key, defaultValue);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        return defaultValue;
    }

    static String getStringPref(Context context, String key, String defaultValue) {
        if ((context instanceof Context)) {
            try {
                return context.getSharedPreferences("jp.co.quadenia.mobileselectsdk.mssdkprefs", Context.MODE_PRIVATE).getString(key, defaultValue);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        return defaultValue;
    }

    /**
     * Same fallbacks as getIntPref; a missing key and a failed read both give defaultValue, so the
     * two cannot be told apart.
     */
    static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        if ((context instanceof Context)) {
            try {
                return context.getSharedPreferences("jp.co.quadenia.mobileselectsdk.mssdkprefs", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        return defaultValue;
    }

    /**
     * All private-file writers return commit()'s result, true once the value is written to
     * storage; a null context or an exception returns false without writing.
     */
    static boolean putIntPref(Context context, String key, int value) {
        if ((context instanceof Context)) {
            try {
                return context.getSharedPreferences("jp.co.quadenia.mobileselectsdk.mssdkprefs", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        return false;
    }

    /**
     * Used by setLong, which ignores this result.
     */
    static boolean putLongPref(Context context, String key, long value) {
        if ((context instanceof Context)) {
            try {
                return context.getSharedPreferences("jp.co.quadenia.mobileselectsdk.mssdkprefs", Context.MODE_PRIVATE).edit().putLong(key, value).commit();
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        return false;
    }

    /**
     * putString with a null value removes the key in SharedPreferences, so a later read returns
     * the caller's default.
     */
    static boolean putStringPref(Context context, String key, String value) {
        if ((context instanceof Context)) {
            try {
                return context.getSharedPreferences("jp.co.quadenia.mobileselectsdk.mssdkprefs", Context.MODE_PRIVATE).edit().putString(key, value).commit();
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        return false;
    }

    static boolean putBooleanPref(Context context, String key, boolean value) {
        if ((context instanceof Context)) {
            try {
                return context.getSharedPreferences("jp.co.quadenia.mobileselectsdk.mssdkprefs", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        return false;
    }

    /**
     * Returns the stored id, or creates a random UUID, stores it and returns it. If storing fails
     * it returns "", so an id is only handed out once persisted; later calls read the same id
     * back.
     */
    protected static String getOrCreateUuid(Context context) {
        String uuid = "";
        String uuid1 = getStringPref(context, "mssdk.uuid", "");
        // Both null and empty values count as missing and trigger a fresh id.
        if (uuid1 == null || uuid1.equals("") || uuid1.isEmpty()) {
            try {
                uuid1 = UUID.randomUUID().toString();
                if (storeUuid(context, uuid1)) {
                    uuid = uuid1;
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        } else
            uuid = uuid1;

        return uuid;
    }

    /**
     * Writes false rather than removing the key; isNotifyApplicationDisabled reads false either
     * way.
     */
    static boolean resetNotNotifyApplication(Context context) {
        return setNotNotifyApplication(context, false);
    }

    /**
     * Clears the "not.notify.application" flag (MSBridge.clearNotNotifyApplication) and returns the
     * commit result.
     */
    static boolean clearNotNotifyApplication(Context context) {
        return resetNotNotifyApplication(context);
    }

    /**
     * Stores under "not.notify.application" in the private file and returns the commit result.
     */
    static boolean setNotNotifyApplication(Context context, boolean value) {
        return putBooleanPref(context, "not.notify.application", value);
    }

    /**
     * Same fallbacks as getIntPref; getLong, every timestamp getter and setNextNumberOfIntercept
     * read through it.
     */
    static long getLongPref(Context context, String key, long defaultValue) {
        if ((context instanceof Context)) {
            try {
                return context.getSharedPreferences("jp.co.quadenia.mobileselectsdk.mssdkprefs", Context.MODE_PRIVATE).getLong(key, defaultValue);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        return defaultValue;
    }

    /**
     * A missing key reads as false, the same as an explicit reset.
     */
    static boolean isNotifyApplicationDisabled(Context context) {
        return getBooleanPref(context, "not.notify.application", false);
    }

    /**
     * Restart and stop intercept times each have a Calendar getter/setter pair and a raw long
     * setter over one key.
     */
    protected static Calendar getNextRestartInterceptCalendar() {
        return getCalenderFromLong("nextsend.restart.intercept");
    }

    protected static void setNextRestartInterceptCalendar(Calendar calendar) {
        setCalenderToLong("nextsend.restart.intercept", calendar);
    }

    protected static Calendar getNextStopInterceptCalendar() {
        return getCalenderFromLong("nextsend.stop.intercept");
    }

    protected static void setNextStopInterceptCalendar(Calendar calendar) {
        setCalenderToLong("nextsend.stop.intercept", calendar);
    }

    protected static void setNextRestartIntercept(long nextRestartIntercept) {
        setLong("nextsend.restart.intercept", nextRestartIntercept);
    }

    protected static void setNextStopIntercept(long nextStopIntercept) {
        setLong("nextsend.stop.intercept", nextStopIntercept);
    }

    /**
     * Falls back to DnisStore.defaultJson when no value is stored.
     */
    protected static String getStopIntercept() {
        return getString("stop.intercept", DnisStore.defaultJson);
    }

    protected static void setStopIntercept(String stopIntercept) {
        setString("stop.intercept", stopIntercept);
    }

    /**
     * Returns 0 when "last.update.settings" is missing.
     */
    protected static long getLastUpdateSettings() {
        return getLong("last.update.settings", 0);
    }

    protected static void setLastUpdateSettings(long lastUpdateSettings) {
        setLong("last.update.settings", lastUpdateSettings);
    }

    protected static long getLastUpdateNci() {
        return getLong("last.update.nci", 0);
    }

    protected static void setLastUpdateNci(long lastUpdateNci) {
        setLong("last.update.nci", lastUpdateNci);
    }

    /**
     * Written only through a Calendar but read as the raw long; 0 when unset.
     */
    static long getNextCheckAppVersion() {
        return getLong("check.next.time.app.version", 0);
    }

    static void setNextCheckAppVersion(Calendar calendar) {
        setCalenderToLong("check.next.time.app.version", calendar);
    }

    /**
     * Picks the key to store the flag under. A non-empty permission is used as the key itself, and
     * also saved as app.permission when it differs; otherwise the saved app.permission is used;
     * with neither, nothing is written. Example: ("X", true) stores app.permission="X" and X=true,
     * then (null, false) stores X=false.
     */
    protected static void setPermissionBoolean(String permission, boolean value) {
        String appPermission = getAppPermission();

        String prefKey;
        // instanceof doubles as the null check.
        if (permission instanceof String && permission.length() > 0) {
            prefKey = permission;
            if (!appPermission.equals(permission)) {
                setAppPermission(permission);
            }
        } else if (appPermission instanceof String && appPermission.length() > 0) {
            prefKey = appPermission;
            if ((appPermission instanceof String) && appPermission.length() > 0) {
                prefKey = appPermission;
            }
        } else {
            return;
        }

        setBoolean(prefKey, value);
    }

    /**
     * Mirrors setPermissionBoolean's key choice and returns false when no key can be chosen or the
     * flag was never stored. A non-empty permission that differs from the saved one also
     * overwrites app.permission, so reading has a side effect.
     */
    protected static boolean getPermissionBoolean(String permission) {
        String appPermission = getAppPermission();

        boolean value;
        String prefKey;
        if ((permission instanceof String) && permission.length() > 0) {
            // Both branches end up using permission as the key, since it equals appPermission when
            // the else is taken.
            if (!appPermission.equals(permission)) {
                setAppPermission(permission);
                prefKey = permission;
            } else {
                prefKey = appPermission;
            }

            value = getBoolean(prefKey, false);
            return value;
        } else if (appPermission instanceof String && appPermission.length() > 0) {
            value = getBoolean(appPermission, false);
            return value;
        } else {
            return false;
        }
    }
}
