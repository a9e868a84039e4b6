/*
 * Registers a stop for the settings' call number, places the call and finishes the license
 * activity. It shares the dismissed flag and lock with the call listener, so only the first click
 * on either acts.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.view.View;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.Logger;

class SmartIVRInterceptClickListener implements View.OnClickListener {
	final SmartIVRLicenseActivity activity;

	SmartIVRInterceptClickListener(SmartIVRLicenseActivity owner) {
		activity = owner;
	}

	@Override
	public void onClick(View v) {
		synchronized (activity.lock) {
			if (!activity.dismissed) {
				activity.dismissed = true;
				try {
					QuadeNiaSDKFacade.registerStopIntercept(activity.settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_CALL_NUMBER.ordinal()]);
					// If registerStopIntercept throws, this call is skipped, but the activity is
					// still finished.
					QuadeNiaSDKFacade.callPhone(activity.settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_CALL_NUMBER.ordinal()]);
				} catch (Exception e) {
					Logger.logDebug(SmartIVRLicenseActivity.TAG, e.toString());
				}
				activity.finish();
			}
		}
	}
}
