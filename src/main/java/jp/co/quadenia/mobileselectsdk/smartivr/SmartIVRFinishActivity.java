/*
 * Starts a SmartIVRFinishActivity in a fresh task and reports whether startActivity threw. The
 * activity finishes itself in onCreate, so it shows no screen of its own.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.co.quadenia.mobileselectsdk.network.Logger;

public class SmartIVRFinishActivity extends BaseSmartIVRActivity {
	static final String TAG = SmartIVRFinishActivity.class.getSimpleName();

	protected static boolean startFinishActivity(Context context) {
        boolean bRet = false;
        try {
            Intent intent = new Intent(context.getApplicationContext(), SmartIVRFinishActivity.class);
            // NEW_TASK is required when starting from an application context, and MULTIPLE_TASK
            // lets a new task open even if one already exists. The true result means only that
            // startActivity did not throw.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(intent);
            bRet = true;
        	Logger.logDebug(TAG, "startActivity() return true!!");
        } catch (Exception e) {
        	Logger.printStackTrace(e);
        	Logger.logDebug(TAG, "startActivity() return false...");
            bRet = false;
        }
        return bRet;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Closes itself right away
		this.finish();

		Logger.logDebug(TAG, "onCreate()");
	}
}
