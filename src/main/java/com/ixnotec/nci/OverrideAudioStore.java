/*
 * Returns the locale-specific override audio file name while its stored end time is still ahead;
 * once that time has passed, it deletes both stored entries and returns null.
 */
package com.ixnotec.nci;

final class OverrideAudioStore {

    private String suffixKey(String key) {
        return key + "." + Core.getLocaleTag();
    }

    String getOverrideAudioFile() {
        String overrideAudioEndTimeKey = suffixKey("OverrideAudio_EndTime");
        String overrideAudioFileKey = suffixKey("OverrideAudio_File");
        // With no stored end time, Long.MIN_VALUE makes this test true, so a missing entry also
        // clears and returns null.
        if (System.currentTimeMillis() > DataStore.getLong(overrideAudioEndTimeKey, Long.MIN_VALUE)) {
            DataStore.DataStoreEditor editor = DataStore.openEditor();
            editor.remove(overrideAudioEndTimeKey);
            editor.remove(overrideAudioFileKey);
            editor.commit();
            return null;
        }
        return DataStore.getStringOrDefault(overrideAudioFileKey, null);
    }
}
