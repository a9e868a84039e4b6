/*
 * Dialog styled with the progress theme and layout that SmartIVRUtils finds by resource name; it
 * adds no behaviour of its own.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.app.Dialog;
import android.content.Context;

public class ProgressDialog extends Dialog  {

	public ProgressDialog(Context context) {
		super(context, SmartIVRUtils.getStyleResourceId(context, "smartivrThemesProgressDialog"));
		setContentView(SmartIVRUtils.getLayoutResourceId(context, "smartivr_progress_dialog"));
	}

}
