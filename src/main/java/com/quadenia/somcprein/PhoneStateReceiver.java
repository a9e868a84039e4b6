/*
 * Each ringing number is matched against the comma-separated list that the license page's script
 * saves through PermissionPreferences. On a match the listener tries to end the call, posts a
 * notification with the number formatted for Japan when it succeeds, and shows a toast in both
 * cases. onReceive only registers the listener; any other action, or a null one, reaches the throw
 * at its end.
 */
package com.quadenia.somcprein;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import com.quadenia.somcprein.permissions.PermissionPreferences;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.BuildVersion;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * Registers a call-state listener on the first PHONE_STATE broadcast. A ringing number that is on
 * the saved spam list is ended where possible, and the user is told.
 */
public class PhoneStateReceiver  extends BroadcastReceiver {
	/** The one listener of this process; held here, as the telephony service holds it only weakly. */
	static CallStateListener listener = null;

	/**
	 * Holds the application context passed in by onReceive.
	 */
	class CallStateListener extends PhoneStateListener {

		Context context;

		CallStateListener (Context context) {
			this.context = context;
		}

		void showBlockResult (String phoneNumber) {
			int resId;

			// The && means endIncomingCall is tried only when BuildVersion.isLaterThanPie() holds,
			// and the notification is posted only when the call was ended; otherwise the toast
			// says a spam call is coming in.
			if (BuildVersion.isLaterThanPie() && endIncomingCall()) {
				resId = R.string.toast_message_spam_blocked;

				showBlockedNotification (phoneNumber);
			} else {
				resId = R.string.toast_message_spam_incoming;
			}

			Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
		}

		@TargetApi(Build.VERSION_CODES.P)
		boolean endIncomingCall() {
			boolean ended = false;

			try {
				TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

				// Without ANSWER_PHONE_CALLS no end is tried and false is returned; a thrown
				// exception also gives false.
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
					ended = telecomManager.endCall();
				}
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}

			return ended;
		}

		void showBlockedNotification (String phoneNumber) {


			String blockedNumber = phoneNumber;

			try {
				PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
				// Parsing with region "JP" reads a number without a country code as Japanese and
				// formats it in national style; if parsing fails the raw number is kept.
				blockedNumber = phoneNumberUtil.format(phoneNumberUtil.parse(phoneNumber, "JP"), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}

			String title = "";

			try {
				title = String.format(
					context.getString(R.string.notification_title_spam_blocked),
					blockedNumber
				);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}

			String message = "";

			try {
				message = String.format(
					context.getString(R.string.notification_message_spam_blocked),
					blockedNumber
				);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}


			try {
				// Either format failing leaves its string "" and skips the notification.
				if (title.length() > 0 && message.length() > 0) {

					QuadeNiaSDKFacade.setNotification (
						context,
						R.drawable.ms_ic_notification_spam_blocked,
						title,
						message,
						null
					);

				}
			} catch(Exception e) {
				Logger.printStackTrace(e);
			}

		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onCallStateChanged (int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			Logger.logDebug(CallStateListener.class.getSimpleName(),
				String.format("MyPhoneStateListener.onCallStateChanged(state: %d, phoneNumber: %s)",
							  state, incomingNumber));

			// Only the ringing state is handled; other states are logged and ignored.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				if (incomingNumber instanceof String && incomingNumber.length() > 0) {
					String numbers = PermissionPreferences.getSpamBlockNumbers(context);

					if (numbers instanceof String && numbers.length() > 0) {
						// Commas on both ends make the test match whole entries: "0311,0322"
						// becomes ",0311,0322,", so "0322" matches but "031" does not. The compare
						// is exact text, so "+81..." and "0..." forms of one number do not match.
						numbers = "," + numbers + ",";

						if (numbers.contains("," + incomingNumber + ",")) {
							showBlockResult(incomingNumber);
						}
					}
				}
			}
		}
	}

	@Override
	public void onReceive (Context context , Intent intent) {
		final String action = intent.getAction();

		if (action != null) {
			Logger.logDebug(PhoneStateReceiver.class.getSimpleName(),
					  "PhoneStateReceiver.onReceive(): action = " + action);

			if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				try {
					TelephonyManager telephonyManager =
							(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

					// The listener is told the state at once and every change after, so later
					// broadcasts register nothing.
					if (listener == null) {
						// The application context keeps the listener from holding the short-lived
						// context passed to this receiver.
						listener = new CallStateListener(context.getApplicationContext());
						telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
					}
				} catch (Exception e) {
					Logger.printStackTrace(e);
				}

				return;
			}
		}

		throw new UnsupportedOperationException("Not yet implemented");
	}

}
