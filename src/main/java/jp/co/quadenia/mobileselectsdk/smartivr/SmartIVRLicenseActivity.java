/*
 * Shows a permit screen built from the string array passed as MS_SETTINGS_RECORD. The permit
 * message replaces [replaceMessage] in the layout text, which is then rendered as HTML, and the
 * display-after and display-not entries show or hide the neutral and negative buttons. The
 * positive, neutral and negative buttons get LicenseAcceptListener, SmartIVRCallClickListener and
 * SmartIVRInterceptClickListener. The license is checked against the data file at creation and
 * checked again at destroy, both for the call number and for that number with "_not_permit"
 * appended; a call log is recorded and sent only in one combination of results. The same
 * one-second relaunch guard as SmartIVRActivity applies.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.quadenia.mobileselectsdk.bridge.FileResources;
import jp.co.quadenia.mobileselectsdk.network.Logger;

public class SmartIVRLicenseActivity extends BaseSmartIVRActivity {
	static final String TAG = SmartIVRLicenseActivity.class.getSimpleName();

	Activity activity;
	String[] settingsRecord = null;
	String dataFilePath = null;
	private boolean licenseValid = false;
	Object lock = new Object();
	boolean dismissed = false;
	long shownAt = 0;
	
	void restartActivity() {
		Logger.logDebug(TAG, "F-01K: Try restart activity...");
		if (this.isFinishing()) return;
		try {
			Logger.logDebug(TAG, "F-01K: Restart activity!!");
			Intent intent = new Intent(this.getApplicationContext(), SmartIVRLicenseActivity.class);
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
		Logger.logDebug(TAG, "F-01K: SmartIVRLicenseActivity.finish()");
		super.finish();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug(TAG, "F-01K: SmartIVRLicenseActivity.onCreate()");
		super.onCreate(savedInstanceState);

		this.activity = this;
		
		Intent intent = getIntent();
		// The launching intent must carry this array with an entry at each SettingsRecordType
		// ordinal read below; if the extra is absent, the indexing throws.
		this.settingsRecord = intent.getStringArrayExtra("MS_SETTINGS_RECORD");

		this.dataFilePath = SmartIVRUtils.getDataFilePath(this);

		// The layout and view ids are resolved by name at runtime, so those names must exist among
		// the app's resources.
		int layoutResourceId = SmartIVRUtils.getLayoutResourceId(this, "smartivr_act_license");
		setContentView(layoutResourceId);
		
		TextView tv = (TextView) findViewById(SmartIVRUtils.getViewResourceId(this, "smartivrActLicenseTextView1"));
		
		// The result is kept so onDestroy can tell whether the license state changed while the
		// screen was shown.
		this.licenseValid = SmartIVRUtils.checkLicense(this.dataFilePath,
				this.settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_CALL_NUMBER.ordinal()]);
		
		ImageButton btPos = (ImageButton) findViewById(SmartIVRUtils.getViewResourceId(this, "smartivrActLicenseButtonPositive"));
		btPos.setOnClickListener(new LicenseAcceptListener(this));
		
		ImageButton btNeu = (ImageButton) findViewById(SmartIVRUtils.getViewResourceId(this, "smartivrActLicenseButtonNeutral"));
		btNeu.setOnClickListener(new SmartIVRCallClickListener(this));
		
		ImageButton btNeg = (ImageButton) findViewById(SmartIVRUtils.getViewResourceId(this, "smartivrActLicenseButtonNegative"));
		btNeg.setOnClickListener(new SmartIVRInterceptClickListener(this));

		HtmlImageGetter himg = new HtmlImageGetter(getApplicationContext());
		String replaceObj = this.settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_PERMIT_MESSAGE.ordinal()];
		if (replaceObj == null) replaceObj = "";
		// format("%s") turns the view's CharSequence into a String. Newlines become <br /> before
		// HTML parsing because HTML collapses raw newlines; for example "A\nB" becomes "A<br />B".
		String msg = (String.format("%s", tv.getText())).replace("[replaceMessage]", replaceObj);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(himg.toSpanned(msg.replaceAll("\n", "<br />")));
		
		boolean diaplayAfter = true;
		try {
			// Only a value that parses to exactly 1 shows the button. Values such as "0" hide it,
			// and null or non-numeric text such as "yes" throws and also hides it.
			diaplayAfter = (Integer.valueOf(this.settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_DIAPLAY_AFTER.ordinal()]).intValue() == 1);
		} catch (Exception e) {
			diaplayAfter = false;
		}
		if (diaplayAfter) {
			btNeu.setVisibility(View.VISIBLE);
		} else {
			btNeu.setVisibility(View.GONE);
		}
		
		boolean diaplayNot = true;
		try {
			// The same rule decides whether the negative button is shown.
			diaplayNot = (Integer.valueOf(this.settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_DIAPLAY_NOT.ordinal()]).intValue() == 1);
		} catch (Exception e) {
			diaplayNot = false;
		}
		if (diaplayNot) {
			btNeg.setVisibility(View.VISIBLE);
		} else {
			btNeg.setVisibility(View.GONE);
		}
		
		// This starts the same one-second window that onPause checks before relaunching.
		if (this.shownAt <= 0 && !this.restarting) {
			this.shownAt = System.currentTimeMillis();
			this.restarting = false;
			new Handler().postDelayed(new LicenseStateResetRunnable(this), 1000);
		}
	}
	
	@Override
	protected void onDestroy() {
		Logger.logDebug(TAG, "F-01K: SmartIVRLicenseActivity.onDestroy()");
		super.onDestroy();
		
		boolean callContracted = SmartIVRUtils.checkLicense(this.dataFilePath,
				this.settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_CALL_NUMBER.ordinal()]);
		boolean callNoContracted = SmartIVRUtils.checkLicense(this.dataFilePath,
				this.settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_CALL_NUMBER.ordinal()]+"_not_permit");
		// Example: invalid at creation, contracted now, no not-permit entry, so the log is
		// recorded and sent. Every other combination sends nothing.
		if (!this.licenseValid && callContracted && !callNoContracted) {
			LogDispatcher.recordAndSendCall(this.settingsRecord);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				try {
					// A volume key is consumed when the helper returns true. If the helper throws,
					// the key falls through to the default handling.
					return SmartIVRUtils.raiseVolume(SmartIVRLicenseActivity.this, 0);
				} catch(Exception e) {
					Logger.logDebug(TAG, e.toString());
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				try {
					return SmartIVRUtils.lowerVolume(SmartIVRLicenseActivity.this, 0);
				} catch(Exception e) {
					Logger.logDebug(TAG, e.toString());
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Logger.logDebug(TAG, "F-01K: SmartIVRLicenseActivity.onNewIntent()");
		// setIntent is not called here, so getIntent keeps returning the intent that created this
		// instance.
		super.onNewIntent(intent);
		this.shownAt = 0;
		this.restarting = true;
		overridePendingTransition(0, 0);
	}
	
	boolean restarting = false;
	private long leftAt = 0;
	
	@Override
	protected void onPause() {
		Logger.logDebug(TAG, "F-01K: SmartIVRLicenseActivity.onPause()");
		// The call is ended on every pause, including a pause that leads to a relaunch.
		com.ixnotec.nci.NciApi.endCall();
		super.onPause();
		// Paused within a second of being shown without the user leaving: bring the activity back once
		if (!this.isFinishing() && this.leftAt <= 0 && !this.restarting) {
			// Example: shownAt = 5000 and a pause at 5900 pass because 6000 >= 5900, so the
			// activity is brought back once.
			if (this.shownAt>0 && this.shownAt+1000 >= System.currentTimeMillis()) {
				this.restarting = true;
				this.restartActivity();
			}
		}
		this.leftAt = 0;
	}

	@Override
	protected void onRestart() {
		Logger.logDebug(TAG, "F-01K: SmartIVRLicenseActivity.onRestart()");
		super.onRestart();
		this.shownAt = 0;
		this.restarting = true;
	}

	@Override
	protected void onResume() {
		Logger.logDebug(TAG, "F-01K: SmartIVRLicenseActivity.onResume()");
		super.onResume();
	}

	@Override
	protected void onStart() {
		Logger.logDebug(TAG, "F-01K: SmartIVRLicenseActivity.onStart()");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Logger.logDebug(TAG, "F-01K: SmartIVRLicenseActivity.onStop()");
		super.onStop();
	}
	
	@Override
	protected void onUserLeaveHint() {
		Logger.logDebug(TAG, "F-01K: SmartIVRLicenseActivity.onUserLeaveHint()");
		super.onUserLeaveHint();
		this.leftAt = System.currentTimeMillis();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The text is rebuilt here because the view now has measured width and height, which are
		// passed to HtmlImageGetter. This runs on every focus gain and loss. It starts from the
		// string resource rather than the view's text, because the text no longer contains
		// [replaceMessage] after onCreate's replacement. When the resource id is not positive, the
		// text set in onCreate stays.
		TextView tv = (TextView) findViewById(SmartIVRUtils.getViewResourceId(this, "smartivrActLicenseTextView1"));
		Logger.logDebug(TAG, "TextView width: "+tv.getWidth()+", height: "+tv.getHeight());
		HtmlImageGetter himg = new HtmlImageGetter(
				getApplicationContext(), tv.getWidth(), tv.getHeight());
		String replaceObj = this.settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_PERMIT_MESSAGE.ordinal()];
		int textViewId = FileResources.getStringsResourceId("smartivr_textview_license");
		if (textViewId > 0) {
			String replaceText = getString(textViewId);
			String msg = (String.format("%s", replaceText)).replace("[replaceMessage]",
				replaceObj == null ? "" : replaceObj);
			tv.setText(himg.toSpanned(msg.replaceAll("\n", "<br>")));
		}
	}
}
