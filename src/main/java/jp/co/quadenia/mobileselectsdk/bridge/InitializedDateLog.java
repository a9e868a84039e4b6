/*
 * Writes one first-initialization log record the first time the initialized date is stored, and
 * asks InitializedDateLogSender to send. The stored date is the once-only guard, but the sender is
 * triggered on every call.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import org.json.JSONObject;

/**
 * Log of the date on which the SDK was first initialized.
 */
public class InitializedDateLog extends FirstBootLog {

    protected static void recordInitializedDate() {
        // A stored date of zero or less counts as unset; the date is saved first, so any later
        // call skips this block.
        if (SdkPreferences.getInitializedDate() <= 0) {
            SdkPreferences.setInitializedDate(System.currentTimeMillis());
            InitializedDateLog log = new InitializedDateLog();
            log.addLogging(log.createRecord());
            log.writeJson();
        }
        InitializedDateLogSender.send();
    }

    public static String getFirstBootLogJson() {
        return getInitializedDateLogJson();
    }

    public static String getInitializedDateLogJson() {
        return "initializeddate_log.json";
    }

    @Override
    protected String getFileName() {
        return getInitializedDateLogJson();
    }

    public JSONObject createRecord() {
        EncryptedDeviceInfo info = new EncryptedDeviceInfo(true);
        // Only IMEI and IMSI come from the device; every other field is a fixed placeholder value.
        return formatRecord("0", "unknown", info.getIMEI(), "0", "0", "unknown", "0", info.getIMSI(), "");
    }

    @Override
    public JSONObject createRecord(String applicationId, String interceptFileVersion, String librarySdkVersion, String performanceApplicationId) {
        // The arguments are ignored, so every record has the same placeholder layout.
        return createRecord();
    }

}
