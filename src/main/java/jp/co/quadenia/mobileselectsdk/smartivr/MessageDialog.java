/*
 * Dialog whose theme, layout and text view are looked up by resource name through SmartIVRUtils;
 * setMessage puts the text into that view.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class MessageDialog extends Dialog {

	private TextView messageView;

	public MessageDialog(Context context) {
		super(context, SmartIVRUtils.getStyleResourceId(context, "smartivrThemesMessageDialog"));
		setContentView(SmartIVRUtils.getLayoutResourceId(context, "smartivr_message_dialog"));
		messageView = (TextView) findViewById(SmartIVRUtils.getViewResourceId(context, "smartivrMessageDialogTextView1"));
	}

	public void setMessage(CharSequence msg) {
		// If the text view was not found, the message is dropped without an error.
		if (messageView != null) {
			messageView.setText(msg);
		}
	}

}
