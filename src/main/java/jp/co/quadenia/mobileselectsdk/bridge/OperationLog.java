/*
 * Stores operation log records in the JSON file named by getOperationLogJson. createRecord mixes
 * caller values with carrier, IMEI, model and IMSI from EncryptedDeviceInfo and passes thirteen
 * strings to buildRecord. buildRecord escapes them, fills the single-quoted template and parses
 * the result. readJson extends the base read by replacing any stored total-results entry with the
 * length of the log-data array.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.quadenia.mobileselectsdk.network.Logger;

public class OperationLog extends JsonFileStore {

    /**
     * Unlike the intercept log, both dates are supplied by the caller, and every value is a quoted
     * string.
     */
    private static final String logFormat = "{'application_id':'%s','carrier':'%s','content':'%s','imei':'%s','intercept_file_version':'%s','intercept_number':'%s','intercept_type':'%s','library_sdk_version':'%s','model':'%s','performance_application_id':'%s','imsi':'%s','intercept_date':'%s','event_date':'%s'}";
    public static String getOperationLogJson() {
        return "smartivr_send_log.json";
    }

    @Override
    protected String getFileName() {
        return getOperationLogJson();
    }

    /**
     * Reads thirteen params outside the try; a JSON parse failure is only logged and returns null.
     */
    protected JSONObject buildRecord(String... params) {
        JSONObject json = null;
        params = escape(params);
        String data = String.format(logFormat, params[0], params[1], params[2], params[3], params[4],
                params[5], params[6], params[7], params[8], params[9], params[10], params[11],
                params[12]);
        try {
             json = new JSONObject(data);
        } catch (JSONException je) {
            Logger.printStackTrace(je);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return json;
    }

    public JSONObject createRecord(String applicationId, String content, String interceptFileVersion, String interceptNumber,
                                   String interceptType, String librarySdkVersion, String performanceApplicationId, long interceptDate, long eventDate) {
        final EncryptedDeviceInfo ei = new EncryptedDeviceInfo(true);
        // Dates are passed as decimal strings in whatever unit the caller uses, e.g. 1500 becomes
        // '1500'.
        return buildRecord(applicationId, ei.getCarrier(), content, ei.getIMEI(), interceptFileVersion, interceptNumber,
                interceptType, librarySdkVersion, ei.getModel(), performanceApplicationId, ei.getIMSI(), String.valueOf(interceptDate),
                String.valueOf(eventDate));
    }

    @Override
    public boolean readJson() {
        boolean readJson = super.readJson();
        if (readJson) {
            // add count
            int size = this.json.length();
            // size is taken before the removal below, so it counts the stored total too.
            boolean hasLogData = this.json.has(KEY_LOG_DATA);
            boolean hasTotal = this.json.has(KEY_TOTAL_RESULTS);
            try {
                // An old total is always dropped first, so a file without log data ends up with no
                // total at all.
                if (hasTotal) {
                    this.json.remove(KEY_TOTAL_RESULTS);
                }
                // For example, a log-data array of five entries stores the string 5 as the total.
                if (size > 0 && hasLogData) {
                    // getJSONArray throws when the value is not an array; the catch below logs it
                    // and leaves the total removed.
                    JSONArray array = this.json.getJSONArray(KEY_LOG_DATA);
                    this.json.put(KEY_TOTAL_RESULTS, String.format("%d", array.length()));
                    readJson = true;
                }
            } catch (JSONException e) {
                Logger.printStackTrace(e);
            }
        }
        // A JSONException is only logged, so the read still reports the base result.
        return readJson;
    }
}
