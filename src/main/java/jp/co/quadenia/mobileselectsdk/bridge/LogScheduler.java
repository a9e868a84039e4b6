/*
 * Base class for the log and settings schedulers: it binds AlarmScheduler to the SDK's application
 * context and chooses the span from SDK state. getSpanType and getNextDelay run the same checks in
 * the same order, returning the short span before config initialization or once every check
 * passes, and the long span otherwise.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.AlarmScheduler;

/**
 * ログ送信スケジューラの基底クラス
 */
public abstract class LogScheduler extends AlarmScheduler {

    public LogScheduler() {
        super(QuadeNiaSDKFacade.getApplicationContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SpanType getSpanType() {
        if (!QuadeNiaSDKFacade.isInitializedConfig()) {
            return SpanType.SPAN_SHORT;
        } else if (!QuadeNiaSDKFacade.getAppPermission(null)) {
            return SpanType.SPAN_LONG;
        } else if (!SdkPreferences.getRegisteredNCI()) {
            return SpanType.SPAN_LONG;
        } else {
            return SpanType.SPAN_SHORT;
        }
    }

    /**
     * 次回送信までの間隔の算出
     * @return 短い間隔または長い間隔
     */
    protected static long getNextDelay() {
        // Example: config initialized and app permission granted, but NCI not yet registered,
        // gives SPAN_THIRTY_DAYS; once NCI is registered it gives SPAN_TWO_DAYS.
        if (!QuadeNiaSDKFacade.isInitializedConfig()) {
            // 初期化前ならば短い間隔
            return SPAN_TWO_DAYS;
        } else if (!QuadeNiaSDKFacade.getAppPermission(null)) {
            // アプリ許諾結果がfalseならば長い間隔
            return SPAN_THIRTY_DAYS;
        } else if (!SdkPreferences.getRegisteredNCI()) {
            // NCI登録が完了していなければ長い間隔
            return SPAN_THIRTY_DAYS;
        } else {
            // それ以外は短い間隔
            return SPAN_TWO_DAYS;
        }
    }
}
