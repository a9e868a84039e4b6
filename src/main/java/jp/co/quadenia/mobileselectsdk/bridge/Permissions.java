/*
 * Wraps PermissionUtils for the SDK's runtime permission checks. requiredPermissions holds three
 * phone permissions; checkMissingPermissions passes them to PermissionUtils, and
 * hasGrantedPermissions treats a null result as all granted. The remaining methods forward
 * single-permission queries unchanged.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.Logger;
import jp.co.quadenia.mobileselectsdk.network.PermissionUtils;

public class Permissions {
    static final String TAG = Permissions.class.getSimpleName();
    protected static final String[] basePermissions;
    protected static final String[] requiredPermissions;

    static {
        // basePermissions is converted before any permission is added, so it holds zero entries.
        // requiredPermissions is taken after the three adds and holds all three.
        List<String> permissionList = new ArrayList<>();
        basePermissions = permissionList.toArray(new String[permissionList.size()]);
        permissionList.add("android.permission.PROCESS_OUTGOING_CALLS");
        permissionList.add("android.permission.CALL_PHONE");
        permissionList.add("android.permission.READ_PHONE_STATE");
        requiredPermissions = permissionList.toArray(new String[permissionList.size()]);
    }

    protected static int checkSelfPermission(Context context, String str) {
        return PermissionUtils.checkSelfPermission(context, str);
    }

    protected static boolean isCallLogPermissionDenied() {
        Context applicationContext = QuadeNiaSDKFacade.getApplicationContext();
        // instanceof is false for null, so a missing application context reports the permission as
        // denied.
        if (!(applicationContext instanceof Context)) {
            return true;
        }
        return isWriteCallLogDenied(applicationContext);
    }

    protected static String[] checkMissingPermissions(Context context) {
        Logger.logDebug(TAG, TAG + ".checkSelfPermissions() is called!!");
        String[] checkSelfPermissions = PermissionUtils.checkSelfPermissions(context, requiredPermissions);
        // The early null return needs a non-empty basePermissions whose last entry equals the last
        // missing permission. With basePermissions empty, the length test fails and the
        // PermissionUtils result is returned unchanged.
        if (checkSelfPermissions != null && basePermissions.length > 0 && checkSelfPermissions.length == basePermissions.length) {
            Logger.logDebug(TAG, String.valueOf(basePermissions.length) + " == " + String.valueOf(checkSelfPermissions.length));
            String str = basePermissions[basePermissions.length - 1];
            String str2 = checkSelfPermissions[checkSelfPermissions.length - 1];
            if (str.equals(str2)) {
                Logger.logDebug(TAG, str + " == " + str2 + ": return null");
                return null;
            }
        }
        return checkSelfPermissions;
    }

    protected static boolean isWriteCallLogDenied(Context context) {
        return isPermissionDenied(context, "android.permission.WRITE_CALL_LOG");
    }

    protected static boolean isPermissionDenied(Context context, String str) {
        return PermissionUtils.isDeniedPermission(context, str);
    }

    protected static boolean hasGrantedPermissions(Context context) {
        Logger.logDebug(TAG, TAG + ".isGrantedPermissions() is called!!");
        // Only null counts as granted; an empty array is not null, so it reads as not granted.
        return checkMissingPermissions(context) == null;
    }

    protected static boolean isAppOpPermissionDenied(Context context, String str) {
        return PermissionUtils.isDeniedAppOpPermission(context, str);
    }

    protected static boolean isPermissionGranted(Context context, String str) {
        return PermissionUtils.isGrantedPermission(context, str);
    }
}
