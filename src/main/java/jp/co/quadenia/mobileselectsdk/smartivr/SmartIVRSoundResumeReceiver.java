/*
 * Restores the voice-call stream volume to the level carried in the SOUND_VOLUME extra. It does
 * this only when the current voice-call volume is 0, so a non-zero level is left unchanged.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import jp.co.quadenia.mobileselectsdk.network.Logger;

public class SmartIVRSoundResumeReceiver extends BroadcastReceiver {
    private static final String TAG = SmartIVRSoundResumeReceiver.class.getSimpleName();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 0) {
            // A missing extra yields 0, which leaves the stream muted. The flags value of 0
            // changes the volume without showing the system volume UI.
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, intent.getIntExtra("SOUND_VOLUME", 0), 0);
        }
        Logger.logDebug(TAG, "SmartIVRSoundResumeReceiver::onReceive");
    }
}
