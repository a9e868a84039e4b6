/*
 * A dialog fragment that tells the user to open this app's details settings. Pressing OK or
 * cancelling the dialog both start the system settings page and then finish the hosting activity.
 * No negative button is set, so the dialog always ends in the settings page unless it is dismissed
 * without being cancelled.
 */
package com.quadenia.somcprein.permissions;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.quadenia.somcprein.R;

/**
 * 許可ダイアログ(アプリ設定画面へ誘導するタイプ)
 */
public class AppSettingsDialog extends DialogFragment {

    /**
     * A public no-argument constructor lets the framework re-create the fragment by reflection.
     */
    public AppSettingsDialog(){
        super();
    }

    /**
     * Shows a dialog whose OK button opens this app's details settings; cancelling the dialog opens them as well.
     * @param activity 対象アクティビティ
     */
    public static void show(Activity activity) {
        // Uses the platform FragmentManager, matching the android.app DialogFragment base class.
        android.app.FragmentManager fragMan = activity.getFragmentManager();
        new AppSettingsDialog().show(fragMan, TAG);
    }

    static final String TAG = AppSettingsDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The AppCompat builder needs the explicit dialog theme to style the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog);

        builder.setTitle(R.string.dialog_title_mobile_select);
        builder.setMessage(R.string.dialog_message_action_application_details_settings);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });

        return builder.create();
    }

    /**
     * Starts the system's Application Settings activity for this app so the user can enable permissions
     */
    void openAppSettings() {

        // The "package:" URI selects this app's own details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:"+getActivity().getPackageName()));
        startActivity(intent);

        // The activity is finished after the settings activity has been started.
        Activity activity = getActivity();
        activity.finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        openAppSettings();
    }
}
