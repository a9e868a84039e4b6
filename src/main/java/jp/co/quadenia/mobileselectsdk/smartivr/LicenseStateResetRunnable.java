/*
 * Resets the license activity's shownAt to 0 and sets its restarting flag, logging any exception
 * instead of letting it escape run.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import jp.co.quadenia.mobileselectsdk.network.Logger;

class LicenseStateResetRunnable implements Runnable {
	final SmartIVRLicenseActivity activity;

	LicenseStateResetRunnable(SmartIVRLicenseActivity owner) {
		activity = owner;
	}

	@Override
	public void run() {
		try {
			activity.shownAt = 0;
			activity.restarting = true;
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
	}
}
