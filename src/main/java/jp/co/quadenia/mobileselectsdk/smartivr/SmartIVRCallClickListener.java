/*
 * Places a call to the settings' call number and finishes the license activity. The dismissed
 * flag, checked and set under activity.lock, lets only the first click on this or the intercept
 * listener act, and the activity finishes even when the call throws.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.view.View;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.Logger;

class SmartIVRCallClickListener implements View.OnClickListener {
	final SmartIVRLicenseActivity activity;

	SmartIVRCallClickListener(SmartIVRLicenseActivity owner) {
		activity = owner;
	}

	@Override
	public void onClick(View v) {
		synchronized (activity.lock) {
			if (!activity.dismissed) {
				activity.dismissed = true;
				try {
					QuadeNiaSDKFacade.callPhone(activity.settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_CALL_NUMBER.ordinal()]);
				} catch (Exception e) {
					Logger.logDebug(SmartIVRLicenseActivity.TAG, e.toString());
				}
				activity.finish();
			}
		}
	}
}
