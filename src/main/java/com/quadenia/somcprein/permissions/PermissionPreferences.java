package com.quadenia.somcprein.permissions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.quadenia.mobileselectsdk.network.DateUtils;

/**
 * アプリ用保管庫
 */
public class PermissionPreferences {

    /**
     * A single instance is cached for the process; the first caller's context decides which
     * application context is used, and later contexts are ignored.
     */
    static SharedPreferences preferences = null;

    static int readInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    static long readLong(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }

    static String readDate(Context context, String key, String defTextDate) {
        // The stored value is a millisecond long; the default date text goes through the same
        // conversion, so a missing key yields the default text after a round trip.
        long dateLong = readLong(context, key, DateUtils.getLongFromDateString(defTextDate));
        String textDate = DateUtils.getDateStringFromLong(dateLong);
        return textDate;
    }

    static boolean readBoolean (Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    static String readString(Context context, String key, String defValue){
        return getPreferences(context).getString(key, defValue);
    }

    private static final String KEY_INITIAL_NON_NOTIFICATION_PERIOD = "myapppreferences.long.initial.non.notification.period";
    private static final String KEY_LAST_UPDATED_VERSION_CODE = "myapppreferences.int.last.updated.version.code";
    private static final String KEY_LAST_UPDATED_VERSION_NAME = "myapppreferences.string.last.updated.version.name";

    private static final String KEY_NOTIFY_PERMISSION = "myapppreferences.boolean.notify.permission";
    /**
     * Package-visible, unlike the other keys, so classes in this package can read or write the
     * retry span directly.
     */
    static final String KEY_RETRY_NOTIFY_PERMISSION_SPAN = "myapppreferences.int.retry.notify.permission.span";
    private static final String KEY_CANCEL_NOTIFY_PERMISSION = "myapppreferences.boolean.cancel.notify.permission";
    private static final String KEY_PERMISSION_NEVER_ASK_AGAIN = "myapppreferences.boolean.permission.never.ask.again";
    private static final String KEY_PERMISSIONS_TIMER = "myapppreferences.long.permissions.timer";
    private static final String KEY_APP_VERSION_NAME = "myapppreferences.string.app.version.name";
    private static final String KEY_SPAM_BLOCK_NUMBERS = "myapppreferences.string.spam.block.numbers";
    private static final String KEY_PERMISSION_NOT_ACCEPT = "myapppreferences.boolean.permission.not.accept";

    static SharedPreferences getPreferences(Context context) {
        // 可能な限りアプリケーションコンテキストを用いる
        if(preferences == null) {
            // The application context is used so the cached preferences never hold on to an
            // activity.
            Context appContext = context.getApplicationContext();
            preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        return preferences;
    }

    static boolean writeInt(Context context, String key, int value) {
        // commit() writes synchronously and returns whether the write succeeded; every setter
        // passes that result back to its caller.
        return getPreferences(context).edit().putInt(key, value).commit();
    }

    static boolean writeLong(Context context, String key, long value) {
        return getPreferences(context).edit().putLong(key, value).commit();
    }

    static boolean writeBoolean(Context context, String key, boolean value) {
        return getPreferences(context).edit().putBoolean(key, value).commit();
    }

    static boolean writeString(Context context, String key, String value) {
        return getPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * 許可ダイアログを見送ったか
     * @param context コンテキスト
     * @return     値
     */
    public static boolean isCancelNotifyPermission(Context context) {
        return readBoolean(context, KEY_CANCEL_NOTIFY_PERMISSION, false);
    }

    /**
     * 許可ダイアログを見送ったか の設定
     * @param context コンテキスト
     * @param flag  値
     * @return  格納成功ならtrue
     */
    public static boolean setCancelNotifyPermission(Context context, boolean flag) {
        return writeBoolean(context, KEY_CANCEL_NOTIFY_PERMISSION, flag);
    }

    /**
     * 許可ダイアログを見送ったを falseにマーク
     * @param context コンテキスト
     * @return 格納成功ならtrue
     */
    public static boolean clearCancelNotify(Context context) {
        return setCancelNotifyPermission(context, false);
    }

    /** Lastup 情報関連 **/
    /**
     * 最終更新時のバーションコードを返す
     * @param context コンテキスト
     * @return      取得値
     */
    public static int getLastUpdatedVersionCode(Context context) {
        // 0 means no version has been recorded yet.
        return readInt(context, KEY_LAST_UPDATED_VERSION_CODE, 0);
    }

    /**
     * @param context コンテキスト
     * @param versionCode  バージョンコード値
     * @return 格納成功ならtrue
     */
    public static boolean setLastUpdatedVersionCode(Context context, int versionCode) {
        return writeInt(context, KEY_LAST_UPDATED_VERSION_CODE, versionCode);
    }

    /**
     * 最終アップデート時のバーションネームを返す
     * @param context コンテキスト
     * @return 取得値
     */
    public static String getLastUpdatedVersionName(Context context) {
        return readString(context, KEY_LAST_UPDATED_VERSION_NAME, "");
    }

    /**
     * @param context コンテキスト
     * @param versionName バージョンネーム
     * @return 格納成功ならtrue
     */
    public static boolean setLastUpdatedVersionName(Context context, String versionName) {
        return writeString(context, KEY_LAST_UPDATED_VERSION_NAME, versionName);
    }

    /**
     * 通知許可設定に対する再表示待ち時間を取得
     * @param context コンテキスト
     * @return 取得値
     */
    public static int getRetryNotifyPermissionSpan(Context context) {
        // 0 is the unset value and also the first step of the 0, 1, 3, 6 ladder that
        // advanceRetrySpan and rewindRetrySpan walk.
        return readInt(context, KEY_RETRY_NOTIFY_PERMISSION_SPAN, 0);
    }

    /**
     * 通知許可設定に対する再表示待ち時間を格納
     * @param context コンテキスト
     * @param span  再表示待ち時間
     * @return  格納成功ならtrue
     */
    public static boolean setRetryNotifyPermissionSpan(Context context, int span) {
        return writeInt(context, KEY_RETRY_NOTIFY_PERMISSION_SPAN, span);
    }

    /**
     * 通知許可ダイアログの表示間隔を 1度伸ばす (0->1), (1->3) or (3->6)
     * それ以外の値は変更せず 6 を返す
     * @param context コンテキスト
     * @return スパンの値
     */
    public static int advanceRetrySpan(Context context) {
        // Ladder: 0 -> 1 -> 3 -> 6, stopping at 6. For example, a stored 3 becomes 6 and is saved.
        int span = getRetryNotifyPermissionSpan(context);
        switch(span) {
            case 1:
                span = 3;
                setRetryNotifyPermissionSpan(context, span);
                break;
            case 3:
                span = 6;
                setRetryNotifyPermissionSpan(context, span);
                break;
            // 6 is the top step; nothing is written and 6 is returned.
            case 6:
                break;
            case 0:
                span = 1;
                setRetryNotifyPermissionSpan(context, span);
                break;
            default:
                // An off-ladder stored value, such as 4, is reported as 6 but left in storage
                // unchanged.
                span = 6;
                break;
        }
        return span;
    }

    /**
     * 通知許可ダイアログの表示間隔を1度縮める (6->3), (3->1) or (1->0)
     * それ以外の値は変更せず 0 を返す
     * @param context コンテキスト
     * @return スパンの値
     */
    public static int rewindRetrySpan(Context context) {
        // Reverse ladder: 6 -> 3 -> 1 -> 0. For example, a stored 3 becomes 1 and is saved.
        int span = getRetryNotifyPermissionSpan(context);
        switch(span) {
            case 6:
                span = 3;
                setRetryNotifyPermissionSpan(context, span);
                break;
            case 3:
                span = 1;
                setRetryNotifyPermissionSpan(context, span);
                break;
            case 1:
                span = 0;
                setRetryNotifyPermissionSpan(context, span);
                break;
            default:
                // Off-ladder values, and 0 itself, are reported as 0 without writing, so a stored
                // 4 stays 4.
                span = 0;
                break;
        }
        return span;
    }

    /**
     * 通知許可ダイアログで許可されたか
     * @param context コンテキスト
     * @return 値
     */
    public static boolean isNotifyPermission (Context context) {
        return readBoolean(context, KEY_NOTIFY_PERMISSION, false);
    }

    /**
     * 通知許可ダイアログで許可されたか フラグの設定
     * @param context コンテキスト
     * @param flag  値
     * @return 格納成功 true
     */
    public static boolean setNotifyPermission(Context context, boolean flag) {
        return writeBoolean(context, KEY_NOTIFY_PERMISSION, flag);
    }

    /**
     * 許可されたを clearにマーク
     * @param context コンテキスト
     * @return 格納成功ならtrue
     */
    public static boolean clearNotifyPermission(Context context) {
        return setNotifyPermission(context, false);
    }

    /**
     * 初期の通知抑止時間を返す
     * @param context コンテキスト
     * @return 取得された値
     */
    public static long getInitialNonNotificationPeriod(Context context) {
        return readLong(context, KEY_INITIAL_NON_NOTIFICATION_PERIOD, 0L);
    }

    /**
     * 初期の通知抑止時間を格納
     * @param context コンテキスト
     * @param period 通知抑止時間
     * @return 格納成功ならtrue
     */
    public static boolean setInitialNonNotificationPeriod(Context context, long period) {
        return writeLong(context, KEY_INITIAL_NON_NOTIFICATION_PERIOD, period);
    }

    /**
     * 初期のノーティフィケーション不能期間を文字列表現で
     * @param context コンテキスト
     * @return 取得された文字列
     */
    public static String getInitialNonNotificationPeriodText(Context context) {
        // With a null default, a missing key is read as whatever DateUtils returns for a null date
        // string, converted back to text.
        return readDate(context, KEY_INITIAL_NON_NOTIFICATION_PERIOD, null);
    }

    /**
     * パーミッションタイマの取得
     * @param context コンテキスト
     * @return  取得値
     */
    public static long getPermissionsTimer(Context context) {
        return readLong(context, KEY_PERMISSIONS_TIMER, 0L);
    }

    /**
     * パーミッションタイマの設定
     * @param context コンテキスト
     * @param timer  値
     * @return 格納成功ならtrue
     */
    public static boolean setPermissionsTimer(Context context, long timer) {
        return writeLong(context, KEY_PERMISSIONS_TIMER, timer);
    }

    /**
     * パーミッションタイマをクリア
     * @param context コンテキスト
     * @return    格納成功ならtrue
     */
    public static boolean clearPermissionsTimer(Context context) {
        // 0 is the cleared value and the same default the getter returns for a missing key.
        return setPermissionsTimer(context, 0L);
    }

    /**
     * パーミッションタイマを文字列表現で
     * @param context コンテキスト
     * @return 文字列表現による日付
     */
    public static String getPermissionsTimerText(Context context) {
        // Reads the same long as getPermissionsTimer, formatted through DateUtils.
        return readDate(context, KEY_PERMISSIONS_TIMER, null);
    }

    /**
     * 許可リクエストをもう表示すべからずフラグの取得
     * @param context コンテキスト
     * @return 取得値
     */
    public static boolean isPermissionNeverAskAgain(Context context) {
        return readBoolean(context, KEY_PERMISSION_NEVER_ASK_AGAIN, false);
    }

    /**
     * 許可リクエストをもう表示すべからずフラグの設定
     * @param context コンテキスト
     * @param never  値
     * @return 格納成功ならtrue
     */
    public static boolean setPermissionNeverAskAgain(Context context, boolean never) {
        return writeBoolean(context, KEY_PERMISSION_NEVER_ASK_AGAIN, never);
    }

    /**
     * バージョンネームの取得
     * @param context コンテキスト
     * @return バージョンネーム
     */
    public static String getAppVersionName(Context context) {
        return readString(context, KEY_APP_VERSION_NAME, "");
    }

    /**
     * @param context   コンテキスト
     * @param versionName    バージョンネーム
     * @return   格納成功ならtrue
     */
    public static boolean setAppVersionName(Context context, String versionName) {
        return writeString(context, KEY_APP_VERSION_NAME, versionName);
    }

    /**
     * 登録ブロック番号の取得
     * @param context コンテキスト
     * @return  ブロック番号
     */
    public static String getSpamBlockNumbers(Context context) {
        // The numbers are kept as one string; any splitting is left to the caller.
        return readString(context, KEY_SPAM_BLOCK_NUMBERS, "");
    }

    /**
     * @param context  コンテキスト
     * @param blockNumbers ブロック番号
     * @return  格納成功ならtrue
     */
    public static boolean setSpamBlockNumbers(Context context, String blockNumbers) {
        return writeString(context, KEY_SPAM_BLOCK_NUMBERS, blockNumbers);
    }

    /**
     * 許可リクエストが承認されなかったフラグの取得
     * @param context コンテキスト
     * @return 取得値
     */
    public static boolean isPermissionNotAccept(Context context) {
        return readBoolean(context, KEY_PERMISSION_NOT_ACCEPT, false);
    }

    /**
     * 許可リクエストが承認されなかったフラグの設定
     * @param context コンテキスト
     * @param notAccept フラグ
     * @return  格納成功ならtrue
     */
    public static boolean setPermissionNotAccept(Context context, boolean notAccept) {
        return writeBoolean(context, KEY_PERMISSION_NOT_ACCEPT, notAccept);
    }
}
