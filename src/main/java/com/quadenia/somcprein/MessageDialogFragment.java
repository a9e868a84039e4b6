/*
 * Builds a plain AlertDialog from "title" and "message" arguments, which LicenseActivity supplies
 * for its network-error dialog.
 */
package com.quadenia.somcprein;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/*
 * Dialog with an optional title, a message and an OK button
 */
public class MessageDialogFragment extends android.support.v4.app.DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Missing keys read as "", but setArguments must be called before showing.
		String title = getArguments().getString("title", "");
		String message  = getArguments().getString("message", "");

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

		b.setTitle(title);
		b.setMessage(message);
		b.setPositiveButton(android.R.string.ok, null);

		return b.create();
	}
}
