/*
 * Shows an alert with one OK button whose null listener just dismisses it; title and message come
 * from the fragment arguments, which must be set before the dialog is created, and default to
 * empty strings.
 */
package com.quadenia.somcprein.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SimpleAlertDialogFragment extends DialogFragment {

    /**
     * OKボタンのみのダイアログを生成する
     *
     * @return Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // 引数ありの場合は、argumentを受け取る
        String title = getArguments().getString("title", "");
        String message = getArguments().getString("message", "");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(false);

        builder.setTitle(title);

        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
