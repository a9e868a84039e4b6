/*
 * Runnable that clears the activity's launch timestamp and sets its restarting flag, logging any
 * exception instead of throwing it.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import jp.co.quadenia.mobileselectsdk.network.Logger;

class ActivityResetTask implements Runnable {

	final SmartIVRActivity activity;
	
	ActivityResetTask( SmartIVRActivity target ) {
		activity = target;
	}
	
	@Override
	public void run() {
		try {
			activity.launchedAt = 0;
			activity.restarting = true;
		} catch ( Exception e ) {
			Logger.printStackTrace( e );
		}
	}
	
}
