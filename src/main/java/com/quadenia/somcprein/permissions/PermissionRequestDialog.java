/*
 * An explanation dialog shown before the system permission prompt. Its permissions and request
 * code come from show. The positive button or a cancel then calls Activity.requestPermissions, so
 * the result arrives in the hosting activity. When no permissions were given, the positive button
 * starts RequestPermissionsActivity in a new task and finishes the current activity instead, while
 * a cancel does nothing more.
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
 * "許可"ダイアログの説明ダイアログ(パーミッション指定あり)
 */
public class PermissionRequestDialog extends android.app.DialogFragment {
    static final String TAG = PermissionRequestDialog.class.getSimpleName();

    public PermissionRequestDialog(){
        super();
    }

    /**
     * Plain fields, not fragment arguments, so a fragment re-created through the no-argument
     * constructor starts with null and 0.
     */
    String permissions[] = null;
    int requestCode = 0;

    /**
     * "許可"ダイアログ説明ダイアログを表示
     * @param activity 対象アクティビティ
     * @param permissions 許可リクエストするパーミッションリスト
     * @param requestCode 許可リクエストコード
     */
    public static void show(Activity activity, String[] permissions, int requestCode) {
        android.app.FragmentManager fragMan = activity.getFragmentManager();
        PermissionRequestDialog dialog = new PermissionRequestDialog();
        dialog.permissions = permissions;
        dialog.requestCode = requestCode;
        dialog.show(fragMan, TAG);
    }

    /**
     * "許可"ダイアログを呼び出す
     */
    void requestPermissions()
    {
        // Without permissions there is nothing to request; callers use this null state to pick the
        // host-activity path.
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
        // The application context needs NEW_TASK to start an activity; the "called" extra passes
        // the class name of the activity being left.
        Intent intent = new Intent(context, RequestPermissionsActivity.class);
        // [新しいタスクを開始]
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("called", getActivity().getClass().getName());

        context.startActivity(intent);

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling only requests permissions and never opens the host activity.
        requestPermissions();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the dialog supplies its own container; the view
        // shows below the title and message.
        View thisView = layoutInflater.inflate(R.layout.mssdk_alert_dialog, null);

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        adb.setView(thisView);
        adb.setTitle(R.string.dialog_title_pre_request_permissions);
        adb.setMessage(R.string.dialog_message_pre_request_permissions_top);

        // The positive button's label is a single space.
        adb.setPositiveButton(" ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // "許可"ダイアログを呼び出す（完了はコール元で）
                requestPermissions();

                // This is checked after requestPermissions, which has already returned without
                // effect when permissions is null.
                if ( permissions == null )
                {
                    // ホストアクティビティを呼び、パーミッションリクエストを行う（完了はホストで）
                    openHostActivity();
                    // The current activity is finished right after the host activity is started.
                    getActivity().finish();
                }
            }
        });

        return adb.create();
    }
}
