package jp.co.quadenia.mobileselectsdk.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * Log of the SDK's first boot, sent by FirstBootLogSender.
 */
public class FirstBootLog extends JsonFileStore {

    /**
     * Same fields as the stop-intercept log without the DNIS. Single quotes are accepted by
     * org.json; the last field is seconds since the epoch.
     */
    private static final String logFormat = "{'application_id':'%s','carrier':'%s','imei':'%s','intercept_file_version':'%s','library_sdk_version':'%s','model':'%s','performance_application_id':'%s','imsi':'%s','gcm_regist_id':'%s','date':'%d'}";

    public static String getFirstBootLogJson() {
        return "firstboot_log.json";
    }

    @Override
    protected String getFileName() {
        return getFirstBootLogJson();
    }

    /**
     * Needs 9 parameters in format order. Returns null if the formatted text does not parse.
     */
    protected JSONObject formatRecord(String... params) {
        JSONObject json = null;
        params = escape(params);
        String data = String.format(logFormat, params[0], params[1], params[2], params[3], params[4],
                params[5], params[6], params[7], params[8],
                ((int) (System.currentTimeMillis() / 1000)));
        try {
            json = new JSONObject(data);
        } catch (JSONException je) {
            Logger.printStackTrace(je);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return json;
    }

    public JSONObject createRecord(String applicationId, String interceptFileVersion, String librarySdkVersion, String performanceApplicationId) {
        EncryptedDeviceInfo info = new EncryptedDeviceInfo(true);
        return formatRecord(applicationId, info.getCarrier(), info.getIMEI(), interceptFileVersion, librarySdkVersion,
                info.getModel(), performanceApplicationId, info.getIMSI(), SdkPreferences.getGCMRegistrationID());
    }
}
