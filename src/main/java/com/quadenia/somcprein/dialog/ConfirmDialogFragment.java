/*
 * Builds a confirmation dialog from up to three click listeners. newInstance puts a non-empty
 * title and message into the fragment arguments and hands the listeners over through plain fields.
 * onCreateDialog reads the strings back with an empty-string default and adds one button per
 * non-null listener.
 */
package com.quadenia.somcprein.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {

	/**
	 * DialogFragmentの生成
	 * 
	 * @param title
	 *            ダイアログのタイトル（無しの場合は、nullに設定）
	 * @param message
	 *            ダイアログのメッセージ（無しの場合は、nullに設定）
	 * @param negativeListener
	 *            Negativeボタンの戻り先
	 * @param neutralListener
	 *            Neutralボタンの戻り先
	 * @param positiveListener
	 *            Positiveボタンの戻り先
	 * @return DialogFragment
	 */
	public static ConfirmDialogFragment newInstance(String title, String message, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener neutralListener, DialogInterface.OnClickListener positiveListener) {
		// 引数に渡す
		Bundle args = new Bundle();

		// タイトルに値が入っている場合は、セットする
		if (title != null && title.length() > 0) {
			// A null or empty title is simply not stored, so onCreateDialog gets its "" default
			// for it, and the same holds for the message below.
			args.putString("title", title);
		}

		// メッセージに値が入っている場合は、セットする
		if (message != null && message.length() > 0) {
			args.putString("message", message);
		}

		ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();

		// Set on the fragment, so back presses and outside touches do not dismiss the dialog.
		dialogFragment.setCancelable(false);

		dialogFragment.setArguments(args);
		dialogFragment.negativeListener = negativeListener;
		dialogFragment.neutralListener = neutralListener;
		dialogFragment.positiveListener = positiveListener;

		return dialogFragment;
	}

	/**
	 * Assigned only by newInstance; a null listener means onCreateDialog leaves that button out.
	 */
	private DialogInterface.OnClickListener negativeListener = null;
	private DialogInterface.OnClickListener neutralListener = null;
	private DialogInterface.OnClickListener positiveListener = null;

	/**
	 * セットされたリスナーのボタンを持つダイアログを生成する
	 * 
	 * @return Dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// 引数ありの場合は、argumentを受け取る
		String title = getArguments().getString("title", "");
		String message = getArguments().getString("message", "");

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);

		if (positiveListener != null) {
			builder.setPositiveButton(android.R.string.ok, positiveListener);
		}

		if (neutralListener != null) {
			// The neutral button carries the platform cancel label, while the negative one is
			// labelled no.
			builder.setNeutralButton(android.R.string.cancel, neutralListener);
		}

		if (negativeListener != null) {
			builder.setNegativeButton(android.R.string.no, negativeListener);
		}

		return builder.create();
	}
}
