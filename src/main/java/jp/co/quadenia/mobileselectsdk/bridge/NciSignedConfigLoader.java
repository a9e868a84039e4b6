/*
 * Handles the NCI signed config. saveConfig posts the current settings' DNIS list as JSON through
 * NciConfigTask. refresh makes sure the local NCI-signed-config.json exists, writing it from the
 * bundled nci_signed_config.json resource the first time, and then passes its stream to the NCI
 * config loader.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SignatureException;

import org.json.JSONObject;

import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * NCISignedConfigを管理するクラス
 */

public class NciSignedConfigLoader {
    static final String logTag = NciSignedConfigLoader.class.getSimpleName();

    protected static void saveConfig() {
        SettingsLoader loader = MSBridge.getSettingsInstance();
        // Returns quietly when there is no settings instance or no DNIS list JSON, so nothing is
        // posted.
        if (!(loader instanceof SettingsLoader)) {
            return ;
        }

        JSONObject json = loader.buildDnisListJson();
        if (!(json instanceof JSONObject)) {
            return ;
        }

        NciConfigTask.postData(json.toString());
    }

    public static String getNCISignedConfigJson() {
        return "NCI-signed-config.json";
    }

    public static void refresh() {
        if (!FileResources.isFileExists(getNCISignedConfigJson())) {
            // ファイルが無ければリソースから書き出す
            FileResources.readResourceWriteFile("nci_signed_config.json", getNCISignedConfigJson());
        }
        try {
            // Any failure while loading, including a signature error, is only logged, so refresh
            // never throws.
            com.ixnotec.nci.ConfigLoader.loadConfig(FileResources.getFileAsStream(getNCISignedConfigJson()));
        }
        catch (FileNotFoundException e) {
            Logger.printStackTrace(e);
        }
        catch (SignatureException e) {
            Logger.printStackTrace(e);
        }
        catch (IOException e) {
            Logger.printStackTrace(e);
        }
        catch (Exception e) {
            Logger.logError(logTag, "Unable to NCIExt.getInterceptConfigFromInputStream(): " + e.toString());
        }
    }
}
