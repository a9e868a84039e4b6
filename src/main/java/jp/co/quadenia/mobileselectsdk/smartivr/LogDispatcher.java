package jp.co.quadenia.mobileselectsdk.smartivr;

import jp.co.quadenia.mobileselectsdk.bridge.FirstInterceptLogSender;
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
     * Both record methods are empty here, so the recordAndSend methods only send.
     */
    protected static void recordCall(String[] settings) {
    }

    protected static void sendPlayLog() {
		InterceptLogSender.send();
    }

    protected static void recordAndSendPlay(String[] settings) {
    	recordPlay(settings);
    	sendPlayLog();
    }

    protected static void recordPlay(String[] settings) {
    }
}
