/*
 * Dialog click listener that does nothing on click; its constructor takes the host controller but
 * keeps no reference to it.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    NoOpClickListener(final SmartIVRController ignored) {
    }

    @Override
    public void onClick(DialogInterface ignored, int ignoredI) {
        return;
    }
}
