/*
 * Runnable that, when run, calls launchFinishActivity on the activity it was built with.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

class FinishActivityLaunchTask implements Runnable {

	final SmartIVRActivity activity;
	
	FinishActivityLaunchTask( SmartIVRActivity target ) {
		activity = target;
	}
	
	@Override
	public void run() {
		activity.launchFinishActivity();
	}
	
}
