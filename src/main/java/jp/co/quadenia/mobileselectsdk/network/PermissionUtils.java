package jp.co.quadenia.mobileselectsdk.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.PermissionChecker;

import java.util.ArrayList;

/**
 * PermissionUtils
 */
public class PermissionUtils {
	private static final String TAG = PermissionUtils.class.getSimpleName();
	/**
	 * checkSelfPermission
	 *
	 * @description
	 * 許可が得られているかを取得
	 * PERMISSION_GRANTED = 0
	 * PERMISSION_DENIED = -1
	 * PERMISSION_DENIED_APP_OP = -2
	 *
	 * @param context
	 * @param permission
	 * @return
	 */
	public static int checkSelfPermission(Context context, String permission) {
		int result = PackageManager.PERMISSION_GRANTED;
		// Below Marshmallow the result stays 0 (PERMISSION_GRANTED), so every permission counts as
		// granted on older releases.
		if(BuildVersion.isLaterThanMarshmallow()){
			Logger.d(TAG, String.format("%s.checkSelfPermission(%s)", TAG, permission));
			// PermissionChecker supplies the actual permission result on Marshmallow and later.
			result = PermissionChecker.checkSelfPermission(context, permission);
		}
		return result;
	}
	/**
	 * checkSelfPermissions
	 *
	 * @description
	 * 許可が得られていない権限を取得
	 *
	 * @param context
	 * @param permissions
	 * @return
	 */
	public static String [] checkSelfPermissions(Context context, String [] permissions) {
		Logger.d(TAG, TAG + ".checkSelfPermissions() is called!!");
		Logger.d(TAG, "src: " + permissions);
		// Null or empty input returns null, not an empty array, and callers must handle that.
		if(permissions == null || permissions.length <= 0){
			return null;
		}

		ArrayList<String> list = new ArrayList<>();
		for(String permission : permissions) {
			switch(checkSelfPermission(context, permission)) {
				// App-op denials are only logged and are left out of the result, so they are never
				// returned for a request.
				case PermissionChecker.PERMISSION_DENIED_APP_OP:
					// このアプリの操作は許可されていない (PERMISSION_DENIED_APP_OP)
					Logger.d(TAG, String.format("%s is denited_app_op...", permission));
					break;
				case PackageManager.PERMISSION_GRANTED:
					Logger.d(TAG, String.format("%s is granted!!", permission));
					break;
				// Any value other than granted or -2, including PERMISSION_DENIED (-1), is
				// collected as needing a request.
				default:
					Logger.d(TAG, String.format("%s is denited...", permission));
					list.add(permission);
					break;
			}
		}
		// When every permission is granted the method returns null, matching the empty-input case.
		if(list.isEmpty()){
			return null;
		}
		Logger.d(TAG, "dst: " + list.toString());

		return list.toArray(new String [0]);
	}

	/**
	 * isDeniedAppOpPermission
	 *
	 * @param context
	 * @param permission
	 * @return
	 */
	public static boolean isDeniedAppOpPermission(Context context, String permission){
		return isPermissionResult(context, permission, PermissionChecker.PERMISSION_DENIED_APP_OP);
	}
	/**
	 * isDeniedPermission
	 *
	 * @param context
	 * @param permission
	 * @return
	 */
	public static boolean isDeniedPermission(Context context, String permission){
		return isPermissionResult(context, permission, PackageManager.PERMISSION_DENIED);
	}
	/**
	 * isGrantedPermission
	 *
	 * @param context
	 * @param permission
	 * @return
	 */
	public static boolean isGrantedPermission(Context context, String permission){
		return isPermissionResult(context, permission, PackageManager.PERMISSION_GRANTED);
	}
	/**
	 * 許可権限結果
	 *
	 * @param context
	 * @param permission
	 * @param expectedResult
	 * @return
	 */
	public static boolean isPermissionResult(Context context, String permission, int expectedResult){
		// This is an exact match, so on pre-Marshmallow devices only PERMISSION_GRANTED (0) can
		// ever match.
		return (checkSelfPermission(context, permission) == expectedResult);
	}
}
