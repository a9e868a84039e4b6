/*
 * Keeps opt-in and opt-out state as JSON in SDK preferences, shaped {"opt_all": level, "opt_list":
 * {number: level}}. Access goes through a lazily created singleton that loads this JSON once.
 * requestOptIn accepts only levels above optNotYet and requestOptOut only levels below it. Each
 * skips when the number already holds the requested level or the self level of the same direction.
 * Otherwise setOptStatus writes the level, saves it and logs a stop or restart interception event.
 * The two numbers in countryCodes are never changed and always read as optNotYet.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.content.Context;

import jp.co.quadenia.mobileselectsdk.MSSDKOptReceiver;
import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class OptStatusManager {
    static final String logTag = OptStatusManager.class.getSimpleName();

    /**
     * The code relies on how these levels are ordered against optNotYet: opt-in requests must be
     * above it and opt-out requests below it.
     */
    static final int optNotYet = MSSDKOptReceiver.OPT_NOT_YET;
    static final int optInSelf = MSSDKOptReceiver.OPT_IN_SELF;
    static final int optOutSelf = MSSDKOptReceiver.OPT_OUT_SELF;
    static final int optInOther = MSSDKOptReceiver.OPT_IN_OTHER;
    static final int optOutOther = MSSDKOptReceiver.OPT_OUT_OTHER;
    static final String defaultCountryCode = "00910";
    static final String secondCountryCode = "00810";
    // オプト状態を変更しない番号
    static final String[] countryCodes = {defaultCountryCode, secondCountryCode};
    // デフォルトJSON
    static final String defaultOptJson;

    static {
        String sbuff = "";
        try {
            JSONObject json = new JSONObject();
            json.put("opt_all", optNotYet);
            json.put("opt_list", new JSONObject());
            sbuff = json.toString();
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        defaultOptJson = sbuff;
    }

    /**
     * The single shared instance. Its config is loaded only in the constructor, so later changes
     * to the preference made outside this class are not read again.
     */
    static OptStatusManager instance = null;

    Context context = null;
    JSONObject config = null;

    protected OptStatusManager(Context context) {
        // The application context is kept rather than the caller's context, because the instance
        // lives in a static field.
        this.context = context.getApplicationContext();
        loadConfig();
    }

    static int getOptStatusOrDefault(Context context, String countryCode) {
        return getOptStatus(context, countryCode, true);
    }

    static int getOptStatus(Context context, String countryCode, boolean defaultCheck) {
        return getInstance(context).getOptStatusFor(countryCode, defaultCheck);
    }

    static OptStatusManager getInstance(Context context) {
        if (!(instance instanceof OptStatusManager)) {
            instance = new OptStatusManager(context);
        }
        return instance;
    }

    static boolean requestOptIn(Context context, int level, String countryCode) {
        return getInstance(context).requestOptIn(level, countryCode);
    }

    static boolean requestOptOut(Context context, int level, String countryCode) {
        return getInstance(context).requestOptOut(level, countryCode);
    }

    static boolean isOptedIn(Context context, String countryCode) {
        return getInstance(context).isOptedIn(countryCode);
    }

    static boolean isNotOptedIn(Context context, String countryCode) {
        return getInstance(context).isNotOptedIn(countryCode);
    }

    /**
     * Lookup order: a null or empty number returns opt_all, and a reserved number returns
     * optNotYet. Next, with defaultCheck set, an opt_all below optNotYet wins. Otherwise the
     * opt_list entry is returned, or optNotYet when it is missing. For example, with opt_all =
     * optOutSelf and defaultCheck true, any other number yields optOutSelf whatever opt_list says.
     */
    int getOptStatusFor(String countryCode, boolean defaultCheck) {
        // 既定値
        int optAll = optNotYet;

        try {
            // Opt全体状況格納Keyが存在する場合
            if (this.config.has("opt_all")) {
                // Opt全体状況を取得
                optAll = this.config.getInt("opt_all");
            }
        } catch (JSONException e) {
            // Opt全体状況を抽出する処理でエラー発生
            Logger.printStackTrace(e);
            // 既定値へ修正
            optAll = optNotYet;
        }

        // 国番号指定がなければ全体設定を返す
        if (!(countryCode instanceof String) || countryCode.length() <= 0) {
            return optAll;
        }

        // 国別状況格納JSON Object
        JSONObject optList = null;
        // 国別状況
        int optByCountry = optNotYet;
        // 対象外の番号は未設定扱い
        for (String exists : countryCodes) {
            if (exists instanceof String && exists.equals(countryCode)) {
                return optNotYet;
            }
        }

        // Only an overall opt-out overrides the per-number entries; an overall opt-in does not.
        if (defaultCheck) {
            // 既定値チェックが必要
            if (optAll < optNotYet) {
                // 全体設定が既定値未満の場合は全体設定のOpt値を使う。
                return optAll;
            }
        }
        // いずれの既定値にも該当しない場合の処理
        try {
            // 国別状況格納Keyが存在する場合
            if (this.config.has("opt_list")) {
                // 国別状況格納JSONObject
                optList = this.config.getJSONObject("opt_list");
            }
        } catch (JSONException e) {
            // JSON抽出エラー
            Logger.printStackTrace(e);
        }

        // 国別状況が存在する場合
        if (optList != null && optList.length() > 0) {
            try {
                // Opt国別状況キー検査
                if (optList.has(countryCode)) {
                    // 存在した場合
                    optByCountry = optList.getInt(countryCode);
                } else {
                    optByCountry = optNotYet;
                }
            } catch (JSONException e) {
                // 文字列からInt変換で失敗
                optByCountry = optNotYet;
                Logger.printStackTrace(e);
            }
        }
        return optByCountry;
    }

    // 設定読み込み
    void loadConfig() {
        String config = SdkPreferences.getOptList(this.context);

        // A missing or empty stored value falls back to the default JSON. Unparsable JSON gives an
        // empty object, which saveConfig never saves and where a per-number update throws and
        // returns false.
        if (!(config instanceof String)) {
            // 存在しない場合
            config = defaultOptJson;
        } else {
            // 空文字を参照している場合
            if (config.length() <= 0) {
                config = defaultOptJson;
            }
        }

        try {
            // JSONファイル化
            this.config = new JSONObject(config);
        } catch (JSONException e) {
            Logger.printStackTrace(e);
            this.config = new JSONObject();
        }
    }

    /**
     * Levels below optNotYet are logged as a stop-interception event and all others as a restart
     * event. The detail string is "<level>,<number>".
     */
    void sendOptEvent(int optStatus, String countryCode) {
        SettingsLoader settings = MSBridge.getSettingsInstance();
        String appKey = settings.fetchApplicationId();
        String versionName = settings.getVersion();

        if (optStatus < optNotYet) {
            // INFO: opt-outリクエスト
            StopInterceptLog.logStopInterception(appKey, versionName, QuadeNiaSDKFacade.SDK_VERSION, appKey, "" + optStatus + "," + countryCode);
        } else {
            // INFO: opt-inリクエスト
            RestartInterceptLog.logRestartInterception(appKey, versionName, QuadeNiaSDKFacade.SDK_VERSION, appKey, "" + optStatus + "," + countryCode);
        }
    }

    boolean isOptedIn(String countryCode) {
        // optNotYet counts as opted in here, so only a level below it, from the number or an
        // overall opt-out, makes this false.
        return this.getOptLevel(countryCode) >= optNotYet;
    }

    // OPTの状況をローカルに保持する
    void saveConfig() {
        // Saves only a non-empty config that has both opt_all and opt_list, so a malformed
        // in-memory config never overwrites the preference.
        if (!(this.config instanceof JSONObject)) {
            // JSONモデルが存在しない場合は処理しない
            return;
        }

        if (this.config.length() <= 0) {
            // JSONオブジェクトが空の場合処理しない
            return;
        }

        if (!this.config.has("opt_all") || !this.config.has("opt_list")) {
            // いずれかのKeyが存在しない場合
            return;
        }

        // 文字列化
        String entry = this.config.toString();

        Logger.logDebug(logTag, entry);

        // プリファレンスにOPT情報の記述
        SdkPreferences.setOptList(this.context, entry);
    }

    boolean requestOptIn(int level, String countryCode) {
        boolean isUpdate = false;

        // 既定値以下が指定された場合
        if (!(level > optNotYet)) {
            return false;
        }

        int current = this.getOptStatusFor(countryCode, false);
        // The current value is read without the overall override. An existing self opt-in is not
        // replaced by an opt-in from another app. A repeated request reports success without
        // writing anything or logging an event.
        if (current == level || current == optInSelf) {
            // やりたい状態が現在の状態 | Self発動状態でオプトインされていれば処理しない
            isUpdate = true;
        } else {
            // リクエスト実行
            isUpdate = this.setOptStatus(level, countryCode);
        }
        return isUpdate;
    }

    boolean isNotOptedIn(String countryCode) {
        return !this.isOptedIn(countryCode);
    }

    /**
     * 階層取得
     */
    int getOptLevel(String countryCode) {
        // 全階層（既定値付き）を返す。
        return this.getOptStatusFor(countryCode, true);
    }

    boolean requestOptOut(int level, String countryCode) {
        boolean isUpdate = false;

        // 既定値以上が指定された場合
        if (!(level < optNotYet)) {
            return false;
        }

        int current = this.getOptStatusFor(countryCode, false);
        // Same as opt-in in the other direction: an existing self opt-out is kept, and an
        // unchanged level is reported as success without writing.
        if (current == level || current == optOutSelf) {
            //やりたい状態が現在の状態| Self発動状態でオプトアウトされていれば処理しない
            isUpdate = true;
        } else {
            isUpdate = this.setOptStatus(level, countryCode);
        }
        return isUpdate;
    }

    boolean setOptStatus(int status, String countryCode) {
        boolean isUpdate = false;

        // 対象外の番号は変更しない
        if (this.isDefaultCountry(countryCode)) {
            return false;
        }

        if (status == optNotYet) {
            // 未設定への変更は行わない
            return false;
        }

        Logger.logDebug(logTag, this.config.toString());

        try {
            // 国別指定がある場合
            if ((countryCode instanceof String) && countryCode.length() > 0) {
                // 対象国情報を処理
                this.config.getJSONObject("opt_list").put(countryCode, status);
            } else {
                // Opt全体状態処理
                this.config.put("opt_all", status);
            }
            // 修正済みとして処理
            isUpdate = true;
        } catch (JSONException e) {
            // リクエストの処理に失敗
            isUpdate = false;
            Logger.printStackTrace(e);
        }

        // The config is saved and the event is logged only after the JSON change succeeded.
        if (isUpdate) {
            // ローカルに保存
            this.saveConfig();
            this.sendOptEvent(status, countryCode);
        }

        return isUpdate;
    }

    boolean isDefaultCountry(String countryCode) {
        boolean result = false;
        // null・空文字は対象外
        if ((countryCode instanceof String) && countryCode.length() > 0) {
            for (String exists : countryCodes) {
                if (exists instanceof String && exists.equals(countryCode)) {
                    result = true;
                    break;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

}
