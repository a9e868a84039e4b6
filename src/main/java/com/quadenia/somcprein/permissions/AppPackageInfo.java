/*
 * Reads this app's own PackageInfo with no flags and gives its version name or code, falling back
 * to null or 0 after logging when the package manager cannot find the package.
 */
package com.quadenia.somcprein.permissions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * このアプリのパッケージ情報
 */
public class AppPackageInfo {

    static PackageInfo getPackageInfo(Context context) {
        try {
            // Using the application context's package name makes any context, such as an activity,
            // report the same app.
            Context appContext = context.getApplicationContext();
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.printStackTrace(e);
        }
        return null;
    }

    /**
     * バージョン名を返す（取得できない場合は null）
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : null;
    }

    /**
     * バージョンコードを返す（取得できない場合は 0）
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }
}
