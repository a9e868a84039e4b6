/*
 * Reports whether the device's API level is at least a given Android release. PermissionUtils
 * calls PermissionChecker only when the Marshmallow check passes.
 */
package jp.co.quadenia.mobileselectsdk.network;

import android.os.Build;

/**
 * BuildVersion
 */
public class BuildVersion {
	// JellyBeanより新しいか
	public static boolean isLaterThanJellyBean(){
		// The comparison is inclusive, so a JellyBean device itself returns true.
		return (Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN);
	}
	// Marshmallowより新しいか
	public static boolean isLaterThanMarshmallow(){
		return (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M);
	}

	// Nougatより新しいか
	public static boolean isLaterThanNougat(){
		return (Build.VERSION.SDK_INT >=Build.VERSION_CODES.N);
	}

	// Oreoより新しいか
	public static boolean isLaterThanOreo(){
		return (Build.VERSION.SDK_INT >=Build.VERSION_CODES.O);
	}

	// Pieより新しいか
	public static boolean isLaterThanPie(){
		return (Build.VERSION.SDK_INT >=Build.VERSION_CODES.P);
	}
}
