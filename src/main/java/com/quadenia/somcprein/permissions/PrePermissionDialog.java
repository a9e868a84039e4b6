/*
 * Same pre-request explanation dialog as PermissionRequestDialog, but show takes no permissions or
 * request code. Because of that, the positive button normally starts RequestPermissionsActivity in
 * a new task and finishes the current activity, and a cancel does nothing more. Requesting
 * directly only happens if other code fills the fields before the dialog is used.
 */
package com.quadenia.somcprein.permissions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.quadenia.somcprein.R;

/**
 * "許可"ダイアログの説明ダイアログ
 */
public class PrePermissionDialog extends android.app.DialogFragment {
    static final String TAG = PrePermissionDialog.class.getSimpleName();

    public PrePermissionDialog(){
        super();
    }

    /**
     * show never sets these fields, so permissions stays null unless other code assigns it, and
     * requestCode stays 0.
     */
    String permissions[] = null;
    int requestCode = 0;

    /**
     * "許可"ダイアログ説明ダイアログを表示
     * @param activity 対象アクティビティ
     */
    public static void show(Activity activity) {
        android.app.FragmentManager fragMan = activity.getFragmentManager();
        // A fresh instance is shown under the class-name tag, with no arguments attached.
        new PrePermissionDialog().show(fragMan, TAG);
    }

    /**
     * "許可"ダイアログを呼び出す
     */
    void requestPermissions()
    {
        // With the fields left at null this returns at once, so both the positive button and
        // cancel skip the system prompt.
        if ( permissions == null )
        {
            return;
        }

        // 許可ダイアログを呼び出し（完了はコール元で）
        getActivity().requestPermissions(permissions, requestCode);
    }

    void openHostActivity() {

        // [コンテキスト]アクティビティから
        Context context = getActivity().getApplicationContext();
        // Starting from the application context requires NEW_TASK; "called" carries the class name
        // of the activity being left.
        Intent intent = new Intent(context, RequestPermissionsActivity.class);
        // [新しいタスクを開始]
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("called", getActivity().getClass().getName());

        context.startActivity(intent);

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling never reaches openHostActivity.
        requestPermissions();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View thisView = layoutInflater.inflate(R.layout.mssdk_alert_dialog, null);

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        // The inflated custom layout appears below the title and message.
        adb.setView(thisView);
        adb.setTitle(R.string.dialog_title_pre_request_permissions);
        adb.setMessage(R.string.dialog_message_pre_request_permissions_top);

        // The positive button's label is a single space.
        adb.setPositiveButton(" ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // "許可"ダイアログを呼び出す（完了はコール元で）
                requestPermissions();

                // True whenever the fields were never assigned, so this branch normally runs.
                if ( permissions == null )
                {
                    // ホストアクティビティを呼び、パーミッションリクエストを行う（完了はホストで）
                    openHostActivity();
                    getActivity().finish();
                }
            }
        });

        return adb.create();
    }
}
