/*
 * Queues push registration ids as JSON records in a cached log file and uploads that file through
 * CachedSendTask. logRegistId appends one record with device identifiers; send starts a task whose
 * skip and processing hooks share one static flag, so a send is skipped while another is marked in
 * progress. After a send completes, RetryScheduler sets an alarm, enabled only while the log file
 * still exists.
 */
package gcm.registration;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.bridge.CachedSendTask;
import jp.co.quadenia.mobileselectsdk.bridge.EncryptedDeviceInfo;
import jp.co.quadenia.mobileselectsdk.bridge.FileResources;
import jp.co.quadenia.mobileselectsdk.bridge.HostConfig;
import jp.co.quadenia.mobileselectsdk.bridge.IntentReceiver;
import jp.co.quadenia.mobileselectsdk.bridge.JsonFileStore;
import jp.co.quadenia.mobileselectsdk.bridge.LogScheduler;
import jp.co.quadenia.mobileselectsdk.network.AlarmScheduler;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * Push通知用IDの送信処理
 */
public class RegistIdUpdater extends CachedSendTask {

    private static final String TAG = RegistIdUpdater.class.getSimpleName();

    // 送信先
    private static final String logUrl = (isProduction ? HostConfig.getSSLHostProd()
            : (isStaging ? HostConfig.getSSLHostStaging() : HostConfig.getSSLHostDevelopment())) + "/log/gcm_regist_id/";

    // 送信中フラグ
    private static boolean sendInProgress = false;

    protected static String getRegistIdLogJson() {
        // One file name serves logRegistId's store, getCachePath and the retry check, so all three
        // refer to the same file.
        return "gcm_registid_log.json";
    }

    /**
     * Sends the cached registration id log; a send already in progress is skipped via shouldSkip.
     */
    public static void send() {
        // 送信処理
        new RegistIdUpdater().execute(logUrl);
    }

    /**
     * Adds a record with the registration id to the cached log, sent by the next send().
     */
    static boolean logRegistId(String registId) {
        // An anonymous store bound to that file; its constructor already reads the records in it.
        JsonFileStore log = new JsonFileStore() {
            @Override
            protected String getFileName() {
                return getRegistIdLogJson();
            }
        };
        // The true flag makes the IMEI and IMSI come out as hashes, while carrier and model stay
        // plain.
        EncryptedDeviceInfo info = new EncryptedDeviceInfo(true);
        JSONObject record = new JSONObject();
        try {
            String applicationId = QuadeNiaSDKFacade.getApplicationId();
            // A missing application id is written as an empty string, so the field is always
            // present.
            record.put("application_id", applicationId instanceof String ? applicationId : "");
            record.put("carrier", info.getCarrier());
            record.put("imei", info.getIMEI());
            record.put("library_sdk_version", QuadeNiaSDKFacade.SDK_VERSION);
            record.put("model", info.getModel());
            record.put("imsi", info.getIMSI());
            record.put("gcm_regist_id", registId);
            // Milliseconds become whole seconds, e.g. 1700000000123 gives 1700000000.
            record.put("date", (int) (System.currentTimeMillis() / 1000));
        } catch (JSONException e) {
            Logger.printStackTrace(e);
            return false;
        }
        // addLogging only buffers in memory, so unless writeJson succeeds the record never reaches
        // the file and false is returned.
        return log.addLogging(record) && log.writeJson();
    }

    /**
     * {@inheritDoc}
     * @return ログが存在する場合ファイルパス
     */
    @Override
    protected String getCachePath() {
        return getRegistIdLogJson();
    }

    @Override
    protected boolean shouldSkip() {
        return sendInProgress;
    }

    @Override
    protected boolean setProcessing(boolean processing) {
        // Returns the value it stored, so the caller sees which state is now set.
        sendInProgress = processing;
        return processing;
    }

    // 送信できなかったログの再送をスケジュール
    @Override
    protected void onSendComplete() {
        // The new scheduler is not kept here; onBound is where it records itself.
        new RetryScheduler();
    }

    /**
     * Fires SEND_GCM_REGISTID at MSSDKReceiver while the log file is still there.
     */
    private static class RetryScheduler extends LogScheduler {
        private static RetryScheduler instance = null;

        @Override
        protected void onBound(AlarmScheduler self) {
            // Only one retry alarm stays active: the previous scheduler's alarm is cancelled
            // before the new one replaces it.
            if (instance instanceof RetryScheduler) {
                instance.cancelAlarm();
            }
            instance = (RetryScheduler) self;
        }

        @Override
        protected boolean isEnabled() {
            // While the log file exists, unsent records remain and a retry is wanted.
            return FileResources.isFileExists(getRegistIdLogJson());
        }

        // No stored time: the next alarm is one span from now.
        @Override
        protected Calendar getBaseTime() {
            return null;
        }

        @Override
        protected PendingIntent getPendingIntent() {
            Context context = getContext();
            // Without a context no broadcast can be built, so null is returned.
            if (!(context instanceof Context)) {
                return null;
            }
            Intent intent = IntentReceiver.createReceiverIntentGcmRegistId(context);
            // Request code 0 and flags 0 mean repeated calls get back the same PendingIntent for
            // an equal intent rather than a new one each time.
            return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
        }

        @Override
        protected void onScheduled(Calendar scheduled) {
            Logger.logDebug(TAG, "retry scheduled: " + scheduled.getTime());
        }

        @Override
        protected void onScheduleFailed() {
        }
    }
}
