/*
 * Loads the SDK settings JSON and answers queries over the intercept records that
 * InterceptDatabase builds from it. The constructor reads the stored MSSettings.json, seeding it
 * on first use from a raw or bundled resource, then hands the parsed object to initIntercepts.
 * Later calls read the database to list enabled DNIS values, to stop or restart an intercept
 * through MSBridge, and to refresh SmartIVR resources. Stop and restart match a hashed
 * own-number-plus-DNIS value. The static helpers read one key from a JSON object and return null
 * when the lookup throws.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.content.Context;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.database.InterceptDatabase;
import jp.co.quadenia.mobileselectsdk.network.DeviceInfo;
import jp.co.quadenia.mobileselectsdk.network.HashUtils;
import jp.co.quadenia.mobileselectsdk.network.Logger;
import jp.co.quadenia.mobileselectsdk.smartivr.SmartIVRManager;

public class SettingsLoader {
    static final String SERVICE_OUT_VERSION = "20110101010101";
    private static final String KEY_APPLICATION_ID = "application_id";
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_VERSION = "version";
    /**
     * Passed unchanged as the interval argument of every SmartIVRManager.UpdateResource call in
     * this class.
     */
    private static final int resourceUpdateInterval = 72000;
    private InterceptDatabase interceptsManager = InterceptDatabase.getInstance();
    private JSONObject settingsJson;

    public SettingsLoader() {
        String readFile;
        // A stored copy is used first. Otherwise the raw resource is tried, then getResourceFile
        // when the raw text is null or empty. Whichever text results is written back, so the next
        // loader reads the stored copy.
        if (FileResources.isFileExists(getMSSettingJson())) {
            readFile = FileResources.readFile(getMSSettingJson());
        } else {
            readFile = FileResources.readRawFile("mobile_select_sdk_setting.json");
            if (!(readFile instanceof String) || readFile.length() <= 0) {
                readFile = FileResources.getResourceFile("mobile_select_sdk_setting.json");
            }
            FileResources.writeFile(getMSSettingJson(), readFile);
        }
        // If parsing fails, initIntercepts is skipped; if initIntercepts throws, the parsed object
        // is dropped as well. In either case settingsJson ends as an empty object, never null.
        try {
            this.settingsJson = new JSONObject(readFile);
            this.interceptsManager.initIntercepts(this.settingsJson);
        } catch (JSONException e) {
            Logger.printStackTrace(e);
            this.settingsJson = new JSONObject();
        } catch (Exception e) {
            Logger.printStackTrace(e);
            this.settingsJson = new JSONObject();
        }
    }

    public static String getApplicationID(JSONObject json) {
        return getStringFromIntercepts(json, KEY_APPLICATION_ID);
    }

    /**
     * getJSONArray throws when the key is absent or its value is not an array; the exception is
     * logged and null is returned, so callers must check for null.
     */
    public static JSONArray getJSONArrayFromIntercepts(JSONObject json, String key) {
        JSONArray result = null;
        try {
            return json.getJSONArray(key);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return result;
        }
    }

    public static String getMSSettingJson() {
        return "MSSettings.json";
    }

    public static JSONArray getSettings(JSONObject json) {
        return getJSONArrayFromIntercepts(json, KEY_SETTINGS);
    }

    public static String getStringFromIntercepts(JSONObject json, String key) {
        String result = null;
        try {
            return json.getString(key);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return result;
        }
    }

    public static String getVersion(JSONObject json) {
        return getStringFromIntercepts(json, KEY_VERSION);
    }

    protected String fetchApplicationId() {
        return this.interceptsManager.getApplicationID();
    }

    /**
     * Looks up the intercept record for the dialed number using the device's carrier and model.
     * When there is no match, or no records at all, nothing is updated.
     */
    protected void updateResource(Context context, String number) {
        DeviceInfo deviceInfo = new EncryptedDeviceInfo(true);
        InterceptRecord searchTarget = searchTarget(number, deviceInfo.getCarrier(), deviceInfo.getModel());
        if (searchTarget instanceof InterceptRecord) {
            Logger.logDebug(SettingsLoader.class.getSimpleName(), String.format("SmartIVR.UpdateResource(%s, %s)", new Object[]{searchTarget.getDNIS(), searchTarget.getID()}));
            SmartIVRManager.UpdateResource(context, searchTarget.getDNIS(), searchTarget.getID(), resourceUpdateInterval);
        }
    }

    protected boolean hasDnis(String dnis) {
        return this.interceptsManager.isExistsDnis(dnis);
    }

    /**
     * Returns null when no DNIS is enabled. With two enabled values, the result holds
     * application_id, a dnis_list with those two strings, and total_results 2. A null application
     * ID leaves that key out, because org.json's put removes the mapping for a null value.
     */
    protected JSONObject buildDnisListJson() {
        JSONArray enabledDnisArray = getEnabledDnisArray();
        if (!(enabledDnisArray instanceof JSONArray) || enabledDnisArray.length() <= 0) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_APPLICATION_ID, fetchApplicationId());
            json.put("dnis_list", enabledDnisArray);
            json.put("total_results", enabledDnisArray.length());
            return json;
        } catch (JSONException e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * Hashes the device's own number followed directly by each DNIS, with no separator, and
     * compares the result with hashedValue. For number "0901" and DNIS "0120", the hashed input is
     * "09010120". The first match in map iteration order decides the result; no match returns
     * false.
     */
    protected boolean restartMatchingDnis(String hashedValue) {
        EncryptedDeviceInfo encryptedDeviceInfo = new EncryptedDeviceInfo(true);
        String myNumber = encryptedDeviceInfo.getMyNumber();
        // Without an own number no candidate can be built, so the method returns false before
        // touching the database.
        if (!(myNumber instanceof String) || myNumber.length() <= 0) {
            return false;
        }
        Map<String, String> dnisList = this.interceptsManager.getDnisList();
        if (dnisList != null) {
            for (Map.Entry<String, String> entry : dnisList.entrySet()) {
                String dnis = entry.getValue();
                if (HashUtils.equalsEncrypted(String.format("%s%s", new Object[]{myNumber, dnis}), hashedValue)) {
                    // Returns the result of removing the matched DNIS from the stop list, not a
                    // plain true.
                    return MSBridge.removeStopIntercept(dnis);
                }
            }
        }
        return false;
    }

    protected JSONArray getEnabledDnisArray() {
        // Never returns null: a null map gives an empty array, which buildDnisListJson then turns
        // into a null result. Only map values go into the array; keys are dropped.
        JSONArray jsonArray = new JSONArray();
        Map<String, String> enableDnisList = this.interceptsManager.getEnableDnisList();
        if (enableDnisList == null) {
            return jsonArray;
        }
        for (Map.Entry<String, String> entry : enableDnisList.entrySet()) {
            jsonArray.put(entry.getValue());
        }
        return jsonArray;
    }

    protected boolean stopMatchingDnis(String hashedValue) {
        EncryptedDeviceInfo encryptedDeviceInfo = new EncryptedDeviceInfo(true);
        String myNumber = encryptedDeviceInfo.getMyNumber();
        if (!(myNumber instanceof String) || myNumber.length() <= 0) {
            return false;
        }
        Map<String, String> dnisList = this.interceptsManager.getDnisList();
        if (dnisList != null) {
            for (Map.Entry<String, String> entry : dnisList.entrySet()) {
                String dnis = entry.getValue();
                if (HashUtils.equalsEncrypted(String.format("%s%s", new Object[]{myNumber, dnis}), hashedValue)) {
                    // Same matching as restartMatchingDnis, but the matched DNIS is added to the
                    // stop list.
                    return MSBridge.addStopIntercept(dnis);
                }
            }
        }
        return false;
    }

    boolean isServiceOut() {
        // True only while the stored intercepts version is the service-out version, for which
        // the settings downloads unregister NCI and remove all notifications.
        return SERVICE_OUT_VERSION.equals(getVersion());
    }

    protected void updateAllEnabledResources() {
        Context applicationContext = QuadeNiaSDKFacade.getApplicationContext();
        if (!(applicationContext instanceof Context)) {
            return;
        }
        Map<String, String> enableDnisList = this.interceptsManager.getEnableDnisList();
        if (enableDnisList != null) {
            for (Map.Entry<String, String> entry : enableDnisList.entrySet()) {
                // The map key is passed as the ID and the value as the DNIS, matching the order in
                // which updateResource passes a record's DNIS and ID.
                SmartIVRManager.UpdateResource(applicationContext, entry.getValue(), entry.getKey(), resourceUpdateInterval);
            }
        }
    }

    public String getVersion() {
        // A null version, or any exception while reading it, yields the empty string, so
        // isServiceOut is false in those cases.
        String version = "";
        try {
            String interceptsVersion = this.interceptsManager.getInterceptsVersion();
            return interceptsVersion instanceof String ? interceptsVersion : version;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return version;
        }
    }

    public InterceptRecord searchTarget(String number, String carrier, String model) {
        // With no intercept records the search is skipped and null is returned.
        if (this.interceptsManager.getRecordCountIntercepts() <= 0L) {
            return null;
        }
        return this.interceptsManager.searchTargetIntercepts(number, carrier, model);
    }
}
