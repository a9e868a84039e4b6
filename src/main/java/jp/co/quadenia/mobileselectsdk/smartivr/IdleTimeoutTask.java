/*
 * Runnable that finishes the activity with a relaunch once it has been stopped for at least 20
 * seconds.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

class IdleTimeoutTask implements Runnable {

	final SmartIVRActivity activity;
	
	IdleTimeoutTask( SmartIVRActivity target ) {
		activity = target;
	}
	
	@Override
	public void run() {
		final long stopped = activity.stoppedAt;
		
		//1000 = 1秒 : 2000 = 2秒 : 5000 = 5秒 : 10000 = 10秒 : 20000 = 20秒
		if( stopped > 0 && stopped + 20000 <= System.currentTimeMillis() ) {
			
			// Cleared first, so a later run does not finish the activity again.
			activity.stoppedAt = 0;
			
			if( !activity.isSleep() && !activity.isFinishing() ) {
				activity.finishWithLaunch( true );
			}
		}
	}
	
}
