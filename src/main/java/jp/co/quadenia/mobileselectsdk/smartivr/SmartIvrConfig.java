/*
 * Holds the smart IVR's overall settings as public fields, plus constants shared across the
 * package: setting record kinds, action kinds, resource type names, path pieces, quoted button
 * names and visibility values. A static initializer runs once when the class loads and picks the
 * data and operation log base URLs from AppConfig.ENVIRONMENT, so both URLs always point at the
 * same host.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import java.util.List;

import jp.co.quadenia.mobileselectsdk.bridge.HostConfig;
import jp.co.quadenia.mobileselectsdk.bridge.OperationLog;
import jp.co.quadenia.mobileselectsdk.network.AppConfig;

/**
 * スマートIVR全体設定データ用.
 */
public class SmartIvrConfig {
	public int ahead_caching;
	public int cache_mode;
	public int cache_term;
	public String css;
	public String end_action;
	public String end_announce;
	public List<String> inner_prefix;
	public int internet_timeout;
	public List<ScreenConfig> menu_data;
	public List<PageTimeSetting> prev_page;
	public String start_announce;
	public String timeout_action;
	public String timeout_announce;
	public String top_page;
	public String touch_sound;
	public int use_cache;
	public int use_internet;

    /**
     * Each constant's ordinal equals the number in its trailing comment, so reordering or
     * inserting a constant shifts every later ordinal.
     */
    public static enum SettingsRecordType {
        MS_SETTINGS_RECORD_TYPE_APPLICATION_ID,              // 0:アプリケーションID
        MS_SETTINGS_RECORD_TYPE_CALL_NUMBER,                 // 1:通話先電話番号
        MS_SETTINGS_RECORD_TYPE_CONTENT,                     // 2:リッチコンテンツファイル名
        MS_SETTINGS_RECORD_TYPE_INTERCEPT_FILE_VERSION,      // 3:傍受ファイルバージョン
        MS_SETTINGS_RECORD_TYPE_INTERCEPT_NUMBER,            // 4:傍受対象電話番号
        MS_SETTINGS_RECORD_TYPE_INTERCEPT_TYPE,              // 5:傍受方法
        MS_SETTINGS_RECORD_TYPE_PERFORMANCE_APPLICATION_ID,  // 6:計測用アプリケーションID
        MS_SETTINGS_RECORD_TYPE_PERMIT_MESSAGE,              // 7:通話確認メッセージ表示有無
        MS_SETTINGS_RECORD_TYPE_DIAPLAY_AFTER,               // 8:リッチコンテンツ遅延表示再生秒数
        MS_SETTINGS_RECORD_TYPE_DIAPLAY_NOT,                 // 9:リッチコンテンツ非表示フラグ設定
        MS_SETTINGS_RECORD_TYPE_DOWNLOAD_TAG,                // 10:リッチコンテンツダウンロードタグ
        MS_SETTINGS_RECORD_TYPE_DOWNLOAD_TIMEOUT,            // 11:リッチコンテンツダウンロードタイムアウト
        MS_SETTINGS_RECORD_TYPE_CAN_GET_USER_PHONE_NUMBER};  // 12:電話番号取得可否

    public static enum ActionType{
        // 音声認識
        ACTION_TYPE_SOUND,
        // リッチコンテンツ表示
        ACTION_TYPE_OPEN_MESSAGE,
        // リッチコンテンツ非表示
        ACTION_TYPE_CLOSE_MESSAGE,
        //  他アプリ起動
        ACTION_TYPE_APP,
    }
    /**
     * Resource type names kept as plain strings; note that RESTYPE_VIEW holds "id", not "view".
     */
    public static String RESTYPE_LAYOUT = "layout";
    public static String RESTYPE_STRINGS = "strings";
    public static String RESTYPE_STYLE = "style";
    public static String RESTYPE_VIEW = "id";
    public static String RESTYPE_DRAWABLE = "drawable";

    static String dataUrl;

    static {
        // STAGING and DEVELOPMENT each get their own host, while PRODUCTION and any other value
        // fall through to the production host. Both URLs end with a slash, for example host +
        // "/data/".
        switch (AppConfig.ENVIRONMENT) {
            case STAGING:
                dataUrl =  HostConfig.getSSLHostStaging() + "/data/";
                operationLogUrl = HostConfig.getSSLHostStaging() + "/log/operation/";
                break;
            case DEVELOPMENT:
                dataUrl = HostConfig.getSSLHostDevelopment() + "/data/";
                operationLogUrl = HostConfig.getSSLHostDevelopment() + "/log/operation/";
                break;
            case PRODUCTION:
            default:
                dataUrl = HostConfig.getSSLHostProd() + "/data/";
                operationLogUrl = HostConfig.getSSLHostProd() + "/log/operation/";
                break;
        }
    }

    /**
     * The two pieces join to "/ivr_version_"; resourcePathPrefix below likewise becomes
     * "/ivr_resource_".
     */
    static final String versionPathPrefix = "/" + "ivr_version_";

    static final String resourcePathPrefix = "/" + "ivr_resource_";

    static final String zipExtension = ".zip";

    /**
     * A blank final whose only assignment is in the static block above, so every switch branch
     * there must set it.
     */
    static final String operationLogUrl;
    static final String operationLogJson = OperationLog.getOperationLogJson();

    /**
     * Each entry is wrapped in single quotes, for example "'smartivr_back'", in the order back,
     * top, setting, speaker. The visibilityValues array below is quoted the same way, with index 0
     * as hidden and index 1 as visible.
     */
    static final String[] buttonNames = new String[]{
            // 戻るボタン
            String.format("'%s%s'",
                    "smartivr_",
                    "back"),
            // エントランスボタン
            String.format("'%s%s'",
                    "smartivr_",
                    "top"),
            // 条件確認ボタン
            String.format("'%s%s'",
                    "smartivr_",
                    "setting"),
            // 音声読み上げボタン
            String.format("'%s%s'",
                    "smartivr_",
                    "speaker")
    };

    // ボタンの表示非表示
    static final String[] visibilityValues = new String[]{
            "'hidden'",
            "'visible'"};
}
