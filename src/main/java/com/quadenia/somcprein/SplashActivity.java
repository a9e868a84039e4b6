/*
 * Screen with no layout that sets the notify-permission preference if needed and then routes.
 * Without SDK-granted permissions it opens LicenseActivity and finishes at once; with them it
 * initializes the SDK, registers, checks the app version, and opens LicenseActivity only when
 * registration returns true. A VIEW intent's URI is passed to the SDK last, which the
 * no-permission path skips by returning early.
 */
package com.quadenia.somcprein;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quadenia.somcprein.permissions.PermissionPreferences;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.Logger;

public class SplashActivity extends Activity {
    final static String logTag = SplashActivity.class.getSimpleName();

    /**
     * Returns true only for a VIEW intent whose data URI the SDK accepts.
     */
    private boolean handleCustomSchemeIntent() {
        boolean handled = false;
        Intent intent = getIntent();

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();

            if (uri != null) {
                if (QuadeNiaSDKFacade.setInterceptStatusFromCustomScheme(uri)) {
                    handled = true;
                }
            }
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context appContext = getApplicationContext();

        if (!PermissionPreferences.isNotifyPermission(appContext)) {

            Logger.logDebug(logTag, "onCreate:MyAppPreferences.setNotifyPermission(appContext, true)");

            PermissionPreferences.setNotifyPermission(appContext, true);
        }

        // The early return skips handleCustomSchemeIntent on this path.
        if (!QuadeNiaSDKFacade.isGrantedPermissions(appContext)) {
            // 現在は未同意状態
            Intent intent = new Intent(getApplicationContext(), LicenseActivity.class);
            startActivity(intent);
            finish();
            return;
        } else {

            QuadeNiaSDKFacade.initialize(getApplicationContext());

            boolean done = QuadeNiaSDKFacade.gcmregister(this);

            QuadeNiaSDKFacade.checkAppVersion(true);

            // When registration returns false this activity does not finish.
            if (done) {
                Intent intent = new Intent(getApplicationContext(), LicenseActivity.class);
                startActivity(intent);
                finish();
            }
        }

        // Runs even after finish() above, as finish does not end this method.
        handleCustomSchemeIntent();
    }
}
