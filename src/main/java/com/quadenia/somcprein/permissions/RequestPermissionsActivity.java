/*
 * Requests the app's outstanding runtime permissions and schedules when to ask again. onCreate
 * gathers the SDK's ungranted permissions, those from getRequiredPermissions and any
 * "add_permissions" extra. It arms a provisional timer and requests them through the platform call
 * or through PermissionRequestDialog. onRequestPermissionsResult then records a denial in
 * PermissionPreferences and the SDK, shows the settings dialog on never ask again, or restarts the
 * 30-day cycle when all are granted. Each schedule helper funnels into scheduleTimer, which stores
 * the time and arms the alarm through MyAppBroadcastReceiver.
 */
package com.quadenia.somcprein.permissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quadenia.somcprein.LicenseActivity;
import com.quadenia.somcprein.R;
import com.quadenia.somcprein.SplashActivity;
import com.quadenia.somcprein.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.BuildVersion;
import jp.co.quadenia.mobileselectsdk.network.DateUtils;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * パーミッション要求制御を行うActivity
 */
public class RequestPermissionsActivity extends AppCompatActivity {
    static final String TAG = RequestPermissionsActivity.class.getSimpleName();

    /**
     * 未許可のパーミッションを取得
     *
     * @param context
     * @param permissions
     * @return
     */
    public static List<String> getNotGrantedPermissions(Context context, String[] permissions) {
        // Copies into an ArrayList because the Arrays.asList view is fixed-size and cannot
        // removeAll. Null, empty and granted entries are first replaced by "" and then all
        // removed, while duplicates stay. Example: {A, null, B} with A granted becomes ["", "", B]
        // and then [B]. Any exception, such as from a null array, yields null instead of a list.
        try {
            // 引数の配列をList生成する
            // ※許可されているパーミッションを除外するため、同じ配列数のList
            List<String> list = new ArrayList<String>(Arrays.asList(permissions));

            String value = null;

            for (int i = 0; i < list.size(); i++) {
                value = list.get(i);
                if (value == null || value.length() <= 0
                        || QuadeNiaSDKFacade.isGrantedPermission(context, value)) {
                    // 空、または許可済みのパーミッションには空文字をセットする
                    list.set(i, "");
                }
            }

            // 空文字のListを除外し、未許可のパーミッションだけとする
            list.removeAll(Collections.singletonList(""));

            return list;
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return null;
    }

    /**
     * パーミッション許可状態を削除します。
     *
     * @param context
     */
    public static void clearPermissionState(Context context) {
        // タイマーを削除
        PermissionPreferences.clearPermissionsTimer(context);
        // パーミッション許可取り消し
        PermissionPreferences.clearCancelNotify(context);
    }

    /**
     * タイマーを予約します。
     *
     * @param context
     * @param timer
     */
    public static void scheduleTimer(Context context, long timer) {

        if (BuildVersion.isLaterThanMarshmallow() == false) {
            // Android 6.0 より前の場合は何もしない
            return;
        }

        if (timer <= 0) {
            return;
        }

        // すでにタイマーが設定されている場合は、より早い通知の方を採用する。
        long current = PermissionPreferences.getPermissionsTimer(context);
        // With nothing stored, the new time is saved and armed. Otherwise the later of the two
        // times is saved while the alarm goes to the earlier one. Example: stored 10 and new 20
        // save 20 and arm 10; stored 20 and new 10 keep 20 and arm 10. When the alarm fires at 10
        // without a grant, onReceive finds now before 20 and re-arms for 20.
        if (current <= 0) {
            // まだ未設定
            current = timer;
            // 設定保存ー＞タイマー予約
            PermissionPreferences.setPermissionsTimer(context, timer);
        } else if (current < timer) {
            // 設定保存ー＞タイマー予約
            PermissionPreferences.setPermissionsTimer(context, timer);
        }

        // タイマー設定
        if (current > 0) {
            MyAppBroadcastReceiver.setPermissionsTimer(context, (timer < current) ? timer : current);
        }
    }

    /**
     * パーミッションを結合します。
     *
     * @param existingPermissions
     * @param additionalPermisions
     * @return
     */
    public static String[] mergePermissions(String[] existingPermissions, List<String> additionalPermisions) {
        // Appends to the caller's additionalPermisions list, changing it in place, each existing
        // entry it lacks, so the list's own order comes first. Example: existing {A, B} and
        // additional [B, C] give [B, C, A]. A null list returns a copy of existing, both null
        // return null, and an exception, such as adding to a fixed-size list, returns null.
        String[] result = null;

        try {
            // リストが有る（空文字配列も含む）
            if (additionalPermisions != null) {
                // 既存配列が有る場合は、該当パーミッションの重複排除
                if (existingPermissions != null && existingPermissions.length > 0) {
                    for (String value : existingPermissions) {
                        if (!additionalPermisions.contains(value)) {
                            // リストに含まれていなかったら追加する
                            additionalPermisions.add(value);
                        }
                    }
                }

                result = additionalPermisions.toArray(new String[0]);
            } else if (existingPermissions != null) {
                result = existingPermissions.clone();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return result;
    }

    /**
     * 引数の日数後の 現在日時を保持するCalendarオブジェクトを取得。
     *
     * @param addDays
     * @return
     */
    public static Calendar getCalendarAfterDays(int addDays) {
        // 現在日時
        long currentTime = System.currentTimeMillis();

        return CalendarUtils.addDays(addDays, currentTime);
    }

    /**
     * 次回タイマー日時を取得。
     *
     * @param context
     * @return
     */
    public static Calendar getRetryCalendar(Context context) {
        // 値を取り出す
        int addMonths = PermissionPreferences.getRetryNotifyPermissionSpan(context);

        // A span of zero or less is advanced in PermissionPreferences, yet this call still uses
        // one month rather than the advanced value.
        if (addMonths <= 0) {
            // 値セット 原則値なし
            PermissionPreferences.advanceRetrySpan(context);
            addMonths = 1;
        }

        return getCalendarAfterMonths(addMonths);
    }

    /**
     * 引数の月数後の 現在日時を保持するCalendarオブジェクトを取得。
     *
     * @param addMonths
     * @return
     */
    public static Calendar getCalendarAfterMonths(int addMonths) {
        // 現在日時
        long currentTime = System.currentTimeMillis();

        return CalendarUtils.addMonths(addMonths, currentTime);
    }

    public static List<String> getRequiredPermissions(Context context) {
        List<String> list = new ArrayList<String>();
        // READ_CALL_LOG is always required; ANSWER_PHONE_CALLS joins only when both version checks
        // pass. The result keeps just the ungranted ones and is null on error.
        list.add(Manifest.permission.READ_CALL_LOG);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (BuildVersion.isLaterThanPie())) {
            list.add(Manifest.permission.ANSWER_PHONE_CALLS);
        }
        String[] requireList = list.toArray(new String[0]);
        return getNotGrantedPermissions(context, requireList);
    }

    /**
     * 次回タイマー日時を取得。
     *
     * @param context
     * @return
     */
    public static Calendar getInitialPeriodCalendar(Context context) {
        // 値を取り出す
        int addMonths = PermissionPreferences.advanceRetrySpan(context);

        // Unlike getRetryCalendar, the month count is the return value of advanceRetrySpan, which
        // is called every time; zero or less falls back to one month.
        if (addMonths <= 0) {
            // 値セット 原則値なし
            addMonths = 1;
        }

        return getCalendarAfterMonths(addMonths);
    }

    /**
     * リクエストすべき未許可のパーミッションを取得
     *
     * @param context ユーザーコンテキスト
     * @return パーミッション文字列配列
     */
    public static String[] getPermissionsToRequest(Context context) {
        String[] permissions = null;
        // The nested try keeps the SDK result when merging fails, and if the SDK call itself
        // throws, the result is null. A null from getRequiredPermissions makes mergePermissions
        // return a copy of the SDK array.
        try {
            // 未許可のパーミッションを取得
            permissions = QuadeNiaSDKFacade.checkSelfPermissions(context);
            try {
                List<String> requireList = getRequiredPermissions(context);
                // 追加対象のパーミッションとマージ
                permissions = mergePermissions(permissions, requireList);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return permissions;
    }

    /**
     * 次期タイマーを予約
     *
     * @param context
     */
    public static void scheduleNextTimer(Context context) {
        // 前回の通知からCalender換算したタイマー時間
        long timer = DateUtils.getLongFromCalender(getRetryCalendar(context));

        // タイマーを予約
        scheduleTimer(context, timer);
    }

    /**
     * パーミッションが許可されている場合の次期タイマーの予約.
     *
     * @param context
     */
    public static void scheduleMonthlyTimer(Context context) {
        // パーミッション状態をクリア
        clearPermissionState(context);

        // 本日から30日後のタイマー時間
        long timer = DateUtils.getLongFromCalender(getCalendarAfterDays(30));

        // タイマーを予約
        scheduleTimer(context, timer);
    }

    /**
     * パーミッションが許可されていない場合の次期タイマーの予約(定期).
     *
     * @param context
     */
    public static void scheduleWeeklyTimer(Context context) {
        // Like the other schedule helpers, this only proposes a time; scheduleTimer decides what
        // is stored and armed, and does nothing on older platforms.
        long timer = DateUtils.getLongFromCalender(getCalendarAfterDays(7));

        // タイマーを予約
        scheduleTimer(context, timer);
    }

    /**
     * 次期タイマーを予約
     *
     * @param context
     */
    public static void scheduleDefaultTimer(Context context) {
        // 指定月数(未設定時は1か月)からCalender換算したタイマー時間
        long timer = DateUtils.getLongFromCalender(getInitialPeriodCalendar(context));

        // タイマーを予約
        scheduleTimer(context, timer);
    }

    /**
     * パーミッションが許可されていない場合の次期タイマーの予約(デイリー).
     *
     * @param context
     */
    public static void scheduleDailyTimer(Context context) {
        long timer = DateUtils.getLongFromCalender(getCalendarAfterDays(1));

        // タイマーを予約
        scheduleTimer(context, timer);
    }

    /**
     * タイマーが予約されている。
     */
    boolean timerPending = false;


    /**
     * Navigate to splash screen related to the current requesting activity and
     * the licensed status of the SDK.
     */
    void navigateToSplash(boolean licensed) {
        // SDK setup and license acceptance happen only for a licensed result; the splash screen
        // opens in both cases.
        if (licensed) {
            // initialize SDK and get app status
            QuadeNiaSDKFacade.initialize(getApplicationContext());

            // update permission checking status to the LicenseActivity.
            LicenseActivity.setPermissionAccepted(true);

            QuadeNiaSDKFacade.checkAppVersion(true);
        }

        // launch splash.
        Intent navIntent = new Intent(getApplicationContext(), SplashActivity.class);
        navIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(navIntent);
    }

    /**
     * Request permissions through the permission request dialog.
     *
     * @param permissions
     * @param requestCode
     */
    void requestPermissionsCompat(String[] permissions, int requestCode) {
        PermissionRequestDialog.show(this, permissions, requestCode);
    }

    /**
     * Returns true only when every result is PERMISSION_GRANTED; an empty array returns true.
     */
    boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Schedules the 30-day timer first. When the caller was not LicenseActivity, applyPendingTimer
     * then sends the settings broadcast with timerPending, and that broadcast's
     * clearPermissionState also clears the stored timer just saved.
     */
    void onAllPermissionsGranted() {
        // 次回の要求タイマーセット
        scheduleMonthlyTimer(getApplicationContext());


        String className = getIntent().getStringExtra("called");
        if (LicenseActivity.class.getName().equals(className)) {
            navigateToSplash(true);
        } else {
            applyPendingTimer();
        }
    }

    /**
     * The stored timer and cancel flag are cleared before the broadcast; timerPending is set only
     * on the granted path, so this broadcast normally carries false.
     */
    void onRationaleDenied() {
        clearPermissionState(getApplicationContext());
        applyPendingTimer();

        String className = getIntent().getStringExtra("called");
        if (LicenseActivity.class.getName().equals(className)) {
            navigateToSplash(false);
        }
    }


    /**
     * タイマー保留フラグを付けて設定更新を通知し、フラグをクリアする。
     */
    void applyPendingTimer() {
        // Sends before resetting, so the broadcast carries the flag's value from this request.
        MyAppBroadcastReceiver.sendUpdateSettingsBroadcast(getApplicationContext(), timerPending);
        timerPending = false;
    }

    /**
     * Saves never ask again, arms the next retry and opens the settings dialog; the caller returns
     * without finish, so the activity stays behind the dialog.
     */
    void onPermissionsNeverAskAgain() {
        // 状態を保存（毎回ダイアログを表示しないため）
        PermissionPreferences.setPermissionNeverAskAgain(getApplicationContext(), true);

        // 次回のタイマーを予約します
        scheduleNextTimer(getApplicationContext());

        AppSettingsDialog.show(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger.d(TAG, TAG + ".onCreate(): start!!");

        super.onCreate(savedInstanceState);

        Context appCtx = getApplicationContext();

        // Removes any permission notification as soon as the screen opens.
        QuadeNiaSDKFacade.removeNotification(appCtx, R.drawable.ms_ic_notification);

        // 未許可のパーミッションを取得する
        String[] permissions = getPermissionsToRequest(appCtx);

        // （オプション）追加で許可が必要なパーミッションを取得する
        try {
            // Entries from the "add_permissions" extra are filtered to the ungranted ones and
            // merged; an exception here leaves permissions as it was.
            String[] additionalPermissions = getIntent().getStringArrayExtra("add_permissions");
            if (additionalPermissions != null && additionalPermissions.length > 0) {
                // リスト化、未許可判定
                List<String> needArray = getNotGrantedPermissions(appCtx, additionalPermissions);
                // マージ
                permissions = mergePermissions(permissions, needArray);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }


        // A null or empty array counts as all granted.
        if (permissions != null && permissions.length > 0) {
            // 通知を画面に出すときには、暫定タイマを設定する。
            // パーミッションの許可／不許可にかかわらず、次回の設定に反映させる
            scheduleNextTimer(appCtx);

            // 未許可のパーミッションがある場合は、許可を要求する
            String className = getIntent().getStringExtra("called");
            // Called from LicenseActivity, the platform requestPermissions is used, and any other
            // caller gets PermissionRequestDialog; both pass request code 1, the only code
            // onRequestPermissionsResult acts on.
            if (LicenseActivity.class.getName().equals(className)) {
                // Below M every permission counts as granted, so the array above is empty there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(permissions, 1);
                }
            } else {
                requestPermissionsCompat(permissions, 1);
            }
        } else {
            // すべてのパーミッションを許可済みの場合
            onAllPermissionsGranted();

            // Nothing is requested on this path, so the activity closes right away.
            finish();

        }

        Logger.d(TAG, TAG + ".onCreate(): end...");
    }

    @Override
    protected void onDestroy() {

        Logger.d(TAG, TAG + ".onDestroy(): start!!");

        super.onDestroy();

        Logger.d(TAG, TAG + ".onDestroy(): end...");
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Only request code 1 is handled, and every outcome except never ask again ends in finish.
        // On a full grant timerPending is raised first, so applyPendingTimer sends
        // UPDATE_SETTINGS_SOON true.
        Logger.d(TAG, String.format("onRequestPermissionsResult : start : requestCode=%d", requestCode));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            if (allGranted(grantResults) == false) {
                // 通知済みフラグを保存
                PermissionPreferences.setNotifyPermission(getApplicationContext(), true);
                Logger.d(TAG, "onRequestPermissionsResult : MyAppPreferences.setNotifyPermission(getApplicationContext(), true)");

                // 通知不許可を保存（通知不許可状態によるサービス動作制御）
                PermissionPreferences.setPermissionNotAccept(getApplicationContext(), true);
                QuadeNiaSDKFacade.setNotNotifyApplication(getApplicationContext(), true);

                // ユーザーがもう聞かないを選択
                boolean permissionNeverAskAgain = false;
                // grantResults is read with the permissions index, so both arrays must match in
                // length. A denied permission for which shouldShowRequestPermissionRationale
                // returns false on M and later means the user chose never ask again; the first
                // such permission ends the scan.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        String permission = permissions[i];
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!RequestPermissionsActivity.this.shouldShowRequestPermissionRationale(permission)) {
                                permissionNeverAskAgain = true;
                                break;
                            }
                        }
                    }
                }

                if (permissionNeverAskAgain == true) {
                    // もう聞かないが選択された場合は、次回のタイマーを予約して設定ダイアログを表示する（Activityは終了しない）
                    onPermissionsNeverAskAgain();
                    return;
                }
                // パーミッション拒否後の処理
                onRationaleDenied();
            } else {
                // タイマー保留フラグを立てる。
                timerPending = true;
                // すべての必須パーミッションが許可された場合の処理
                onAllPermissionsGranted();
            }
        }

        finish();

        Logger.d(TAG, TAG + ".onRequestPermissionsResult(): end...");
    }

    @Override
    protected void onRestart() {
        Logger.d(TAG, TAG + ".onRestart(): start!!");

        super.onRestart();

        Context appCtx = getApplicationContext();

        // As in onCreate, the notification is removed each time the activity restarts after being
        // stopped.
        QuadeNiaSDKFacade.removeNotification(appCtx, R.drawable.ms_ic_notification);
    }


}
