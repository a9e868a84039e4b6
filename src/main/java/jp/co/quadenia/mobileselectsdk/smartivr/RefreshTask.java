package jp.co.quadenia.mobileselectsdk.smartivr;

/**
 * Just hands off to the activity's launchFinishActivity, typically when posted to a Handler.
 */
class RefreshTask implements Runnable {

	final SmartIVRActivity activity;
	
	RefreshTask( SmartIVRActivity target ) {
		activity = target;
	}
	
	@Override
	public void run() {
		activity.launchFinishActivity();
	}
	
}
