package jp.co.quadenia.mobileselectsdk.smartivr;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.bridge.FirstInterceptLog;
import jp.co.quadenia.mobileselectsdk.bridge.FirstInterceptLogSender;
import jp.co.quadenia.mobileselectsdk.bridge.InterceptLog;
import jp.co.quadenia.mobileselectsdk.bridge.InterceptLogSender;

/**
 * SDKに対しては抽象クラス的に働く.
 */
public class LogDispatcher {
    protected static void sendCallLog() {
    	FirstInterceptLogSender.send();
    }

    /**
     * 許諾不要時に呼ばれる記録と送信
     */
    protected static void recordAndSendCall(String[] settings) {
    	recordCall(settings);
    	sendCallLog();
    }

    /**
     * Writes the settings record to the first-intercept log (sent by FirstInterceptLogSender).
     */
    protected static void recordCall(String[] settings) {
    	record(new FirstInterceptLog(), settings);
    }

    /**
     * The record's slots, application id to performance application id, fill createRecord's
     * parameters in order, with the SDK version before the last. A missing or short record writes
     * nothing.
     */
    private static void record(InterceptLog log, String[] settings) {
    	if (settings == null || settings.length <= SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_PERFORMANCE_APPLICATION_ID.ordinal()) {
    		return;
    	}
    	log.addLogging(log.createRecord(
    			settings[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_APPLICATION_ID.ordinal()],
    			settings[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_CALL_NUMBER.ordinal()],
    			settings[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_CONTENT.ordinal()],
    			settings[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_INTERCEPT_FILE_VERSION.ordinal()],
    			settings[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_INTERCEPT_NUMBER.ordinal()],
    			settings[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_INTERCEPT_TYPE.ordinal()],
    			QuadeNiaSDKFacade.SDK_VERSION,
    			settings[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_PERFORMANCE_APPLICATION_ID.ordinal()]));
    	log.writeJson();
    }

    protected static void sendPlayLog() {
		InterceptLogSender.send();
    }

    protected static void recordAndSendPlay(String[] settings) {
    	recordPlay(settings);
    	sendPlayLog();
    }

    /**
     * Writes the settings record to the intercept log (sent by InterceptLogSender).
     */
    protected static void recordPlay(String[] settings) {
    	record(new InterceptLog(), settings);
    }
}
