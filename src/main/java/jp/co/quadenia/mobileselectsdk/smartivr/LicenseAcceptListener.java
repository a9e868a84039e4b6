package jp.co.quadenia.mobileselectsdk.smartivr;

import android.view.View;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;

/**
 * Accept-button click handler for SmartIVRLicenseActivity. It records acceptance for the call
 * number, runs the configured action unless the activity is finishing, closes it, and enables the
 * app.
 */
class LicenseAcceptListener implements View.OnClickListener {

final SmartIVRLicenseActivity activity;

LicenseAcceptListener(SmartIVRLicenseActivity activity) {
    this.activity = activity;
}

@Override
public void onClick(View v) {
    // Holding the activity's lock and testing dismissed makes this body run at most once, even
    // after repeated taps.
    synchronized(activity.lock) {
        if (!activity.dismissed) {
            activity.dismissed = true;

            SmartIVRUtils.setLicenseAccepted(
                activity.dataFilePath,
                activity.settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_CALL_NUMBER.ordinal()]);

            if (!activity.isFinishing()) {
                SmartIVRUtils.action(activity.activity, activity.settingsRecord);
            }

            activity.finish();

            QuadeNiaSDKFacade.appEnabled(activity.getApplicationContext());
        }
    }
}
}
