/*
 * Hosts a SmartIVRController's web view full screen and passes every lifecycle step and key event
 * to that controller first. Play logs go through LogDispatcher, recorded at creation and sent at
 * destroy. A pause within one second of the first launch, with no user-leave hint before it,
 * brings the activity back to the front once. onNewIntent and onRestart mark it as restarting so
 * that relaunch is not repeated. finish() posts a FinishActivityLaunchTask three seconds later,
 * each stop posts an IdleTimeoutTask after twenty seconds, and the destroyed flag blocks further
 * finish-activity launches until onResume clears it.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import jp.co.quadenia.mobileselectsdk.network.Logger;

public class SmartIVRActivity extends BaseSmartIVRActivity {
	/**
	 * Static, so the value outlives any single instance and is overwritten by each onCreate.
	 */
	protected static long createdAt = 0;
	
	private SmartIVRController webController = null;
	
	static final String TAG = SmartIVRActivity.class.getSimpleName();
	long stoppedAt = 0;
	boolean destroyed = false;
	long launchedAt = 0;

	/**
	 * Because finish() is overridden below, this also schedules the delayed finish check before
	 * any immediate launch.
	 */
	final void finishWithLaunch(boolean start) {
		finish();
		if (start) {
			launchFinishActivity();
		}
	}
	
	/**
	 * Runs FinishActivityLaunchTask three seconds after finish(); skipped once the activity counts as
	 * destroyed.
	 */
	private void scheduleFinishCheck() {
		if (!this.destroyed) {
			new Handler().postDelayed(new FinishActivityLaunchTask(this), 3000);
		}
	}
	
	final void launchFinishActivity() {
		if (!this.destroyed) {
			// destroyed becomes true only when startFinishActivity reports success. A failed start
			// leaves later calls free to try again, while success silences both this method and
			// scheduleFinishCheck until onResume resets the flag.
			this.destroyed = SmartIVRFinishActivity.startFinishActivity(getApplicationContext());
		}
	}
	
	boolean restarting = false;
	
	void restartActivity() {
		Logger.logDebug(TAG, "F-01K: Try restart activity...");
		// An activity that is already finishing is not brought back.
		if (this.isFinishing()) return;
		try {
			Logger.logDebug(TAG, "F-01K: Restart activity!!");
			Intent intent = new Intent(this.getApplicationContext(), SmartIVRActivity.class);
			// The extras are copied so the relaunched activity still receives MS_SETTINGS_RECORD.
			// REORDER_TO_FRONT moves an existing instance forward, so that instance gets
			// onNewIntent, not a new onCreate.
			if (this.getIntent()!=null && this.getIntent().getExtras()!=null)
				intent.putExtras(this.getIntent().getExtras());
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivity(intent);
		} catch(Exception e) {
			Logger.printStackTrace(e);
		}
	}
	
	@Override
	public void finish() {
		Logger.logDebug(TAG, "F-01K: SmartIVRActivity.finish()");
		super.finish();
		// The check is posted after super.finish(), and scheduleFinishCheck skips it when
		// destroyed is already true.
		this.scheduleFinishCheck();
	}
	
	/**
	 * Must run before setContentView: a window feature cannot be requested once content is set.
	 */
	private void initWindow() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SmartIVRActivity.createdAt = System.currentTimeMillis();
		Logger.logDebug(TAG, "F-01K: SmartIVRActivity.onCreate()");
		super.onCreate(savedInstanceState);
		
		initWindow();

		this.webController = new SmartIVRController(this);
		this.webController.setDownloadData();
		
		WebSettings webSettings = this.webController.getWebView().getSettings();
		
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);		
		webSettings.setJavaScriptEnabled(true);
		
		this.webController.getWebView().addJavascriptInterface(
				new SmartIVRJsInterface(this.webController), SmartIVRJsInterface.Name());
		
		// initWindow has already run above, as requesting a window feature requires.
		setContentView(this.webController.getRoot(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
				));
		
		LogDispatcher.recordPlay(getIntent().getStringArrayExtra("MS_SETTINGS_RECORD"));
		
		// Only a first creation that is not a restart stamps launchedAt and posts
		// ActivityResetTask for one second later, the same window that onPause tests.
		if (this.launchedAt <= 0 && !this.restarting) {
			this.launchedAt = System.currentTimeMillis();
			this.restarting = false;
			new Handler().postDelayed(new ActivityResetTask(this), 1000);
		}
	}

	@Override
	protected void onDestroy() {
		Logger.logDebug(TAG, "F-01K: SmartIVRActivity.onDestroy()");
		// The controller is torn down before super.onDestroy. destroyed is set only afterwards,
		// and onResume clears it if the activity comes back.
		this.webController.destroy();
		super.onDestroy();
		this.destroyed = true;
		LogDispatcher.sendPlayLog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The controller sees the key first, and a true result consumes it.
		if (this.webController.keyDown(keyCode, event)) {
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (this.webController.keyUp(keyCode, event)) {
		    return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		Logger.logDebug(TAG, "F-01K: SmartIVRActivity.onNewIntent()");
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls, such as the extras copy in restartActivity, see
		// the new intent. Clearing launchedAt and setting restarting stops onPause from
		// relaunching again.
		setIntent(intent);
		this.launchedAt = 0;
		this.restarting = true;
		overridePendingTransition(0, 0);
	}
	
	private long leftAt = 0;
	
	@Override
	protected void onPause() {
		Logger.logDebug(TAG, "F-01K: SmartIVRActivity.onPause()");
		this.webController.pause();
		super.onPause();
		// Paused within a second of launch without the user leaving: bring the activity back once
		if (!this.isFinishing() && this.leftAt <= 0 && !this.restarting) {
			// With launchedAt = 10000, a pause at 10700 passes because 11000 >= 10700 and triggers
			// a relaunch; a pause at 11200 does not.
			if (this.launchedAt>0 && this.launchedAt+1000 >= System.currentTimeMillis()) {
				this.restarting = true;
				this.restartActivity();
			}
		}
		// leftAt is cleared on every pause, so a user-leave hint exempts only the pause that
		// directly follows it.
		this.leftAt = 0;
	}

	@Override
	protected void onRestart() {
		Logger.logDebug(TAG, "F-01K: SmartIVRActivity.onRestart()");
		super.onRestart();
		this.launchedAt = 0;
		this.restarting = true;
	}

	@Override
	protected void onResume() {
		Logger.logDebug(TAG, "F-01K: SmartIVRActivity.onResume()");
		this.webController.resume();
		super.onResume();
		this.stoppedAt = 0;
		this.destroyed = false;
	}

	@Override
	protected void onStart() {
		Logger.logDebug(TAG, "F-01K: SmartIVRActivity.onStart()");
		this.webController.start();
		super.onStart();
	}

	@Override
	protected void onStop() {
		Logger.logDebug(TAG, "F-01K: SmartIVRActivity.onStop()");
		this.webController.stop();
		super.onStop();
		this.stoppedAt = System.currentTimeMillis();
		// An idle task is posted 20000 ms after every stop, even when the activity resumes sooner;
		// onResume only resets stoppedAt to 0.
		new Handler().postDelayed(new IdleTimeoutTask(this), 20000);
	}
	
	@Override
	protected void onUserLeaveHint() {
		Logger.logDebug(TAG, "F-01K: SmartIVRActivity.onUserLeaveHint()");
		super.onUserLeaveHint();
		// Android calls this just before onPause when the user chooses to leave, which is what
		// lets onPause tell a user exit from an interruption.
		this.leftAt = System.currentTimeMillis();
	}
}
