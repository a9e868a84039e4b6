/*
 * Closes the activity when the user leaves it while the screen stays on, and keeps it when the
 * screen is merely turned off. onResume clears a broadcast flag and assumes the screen is off. The
 * receiver sets the flag on ACTION_CLOSE_SYSTEM_DIALOGS, and also on ACTION_NEW_OUTGOING_CALL for
 * SmartIVRActivity. onStop records the real screen state. Both the receiver and onStop call
 * finishIfHomePressed, so whichever of the two events comes second triggers the finish. The
 * receiver lives from onCreate until onDestroy or until the activity finishes.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;

import jp.co.quadenia.mobileselectsdk.network.Logger;

public class BaseSmartIVRActivity extends Activity {
	private static final String TAG = BaseSmartIVRActivity.class.getSimpleName();

	protected ScreenReceiver		screenReceiver = null;

	/**
	 * True means the screen is off. It is reset to true on every resume, so a broadcast that
	 * arrives before onStop has checked the screen cannot finish the activity on its own.
	 */
	private		boolean	_is_sleep = true;
	/**
	 * Set by any broadcast the receiver gets, and cleared on each resume.
	 */
	private		boolean _is_homebuttomreceiver = false;

	protected class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag is set before the check so that, if onStop already ran with the screen on,
			// this call finishes the activity immediately.
			_is_homebuttomreceiver = true;

			Logger.logDebug(TAG, String.format("onReceive _is_sleep:%d, _is_homebuttomreceiver:%d",
					_is_sleep ? 1 : 0, _is_homebuttomreceiver ? 1 : 0));

			finishIfHomePressed();
		}
	}

	protected void finishIfHomePressed() {
		if (_is_homebuttomreceiver) {
			// A stop caused by the screen turning off leaves _is_sleep true, so the activity is
			// kept.
			if (!_is_sleep) {
				if (!isFinishing()) {
					Logger.logDebug(TAG, "finish call");
					finish();
				}

				// The receiver is dropped even when the activity is already finishing, so later
				// broadcasts are ignored. The second unregister in onDestroy then sees null and
				// does nothing.
				unregisterScreenReceiver();
			}
		}
	}

	protected boolean isSleep() {
		return _is_sleep;
	}

	protected void registerScreenReceiver() {
		// Clears any earlier receiver first, so calling this twice does not leave two registered.
		unregisterScreenReceiver();

		screenReceiver = new ScreenReceiver();

		IntentFilter filter = new IntentFilter();

		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

		if (this instanceof SmartIVRActivity) {
			filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		}

		registerReceiver(screenReceiver, filter);
	}

	protected void unregisterScreenReceiver() {
		// instanceof is false for null, so unregisterReceiver is only called when a receiver is
		// actually held.
		if (screenReceiver instanceof ScreenReceiver) {
			unregisterReceiver(screenReceiver);
		}

		screenReceiver = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug(TAG, String.format("start onCreate(): %s", this.getClass().getSimpleName()));
		super.onCreate(savedInstanceState);
		registerScreenReceiver();
		Logger.logDebug(TAG, String.format("end onCreate(): %s", this.getClass().getSimpleName()));
	}

	@Override
	protected void onDestroy() {
		Logger.logDebug(TAG, String.format("start onDestroy(): %s", this.getClass().getSimpleName()));
		super.onDestroy();
		unregisterScreenReceiver();
		Logger.logDebug(TAG, String.format("end onDestroy(): %s", this.getClass().getSimpleName()));
	}

	@Override
	protected void onResume() {
		super.onResume();

		_is_sleep = true;
		_is_homebuttomreceiver = false;

		Logger.logDebug(TAG, String.format("onResume _is_sleep:%d, _is_homebuttomreceiver:%d",
				1, _is_homebuttomreceiver ? 1 : 0));
	}

	@Override
	protected void onStop() {
		super.onStop();

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// 画面が消灯している場合にTRUEが入る
		_is_sleep = !pm.isScreenOn();

		Logger.logDebug(TAG, String.format("onStop _is_sleep:%d, _is_homebuttomreceiver:%d",
				_is_sleep ? 1 : 0, _is_homebuttomreceiver ? 1 : 0));
		// Covers the case where the broadcast came before the stop; the receiver's own call had
		// found _is_sleep still true.
		finishIfHomePressed();
	}
}
