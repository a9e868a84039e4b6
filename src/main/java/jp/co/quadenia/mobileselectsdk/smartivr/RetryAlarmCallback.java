package jp.co.quadenia.mobileselectsdk.smartivr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * リソースバージョンチェックと圧縮ファイルダウンロードの1セットの処理が終了した際に実行されるコールバック
 * 結果が失敗だった場合、待ち時間経過後に再実行のアラームを設定する
 * 
 */
public class RetryAlarmCallback implements PostExecCallback {

	private Context context;
	private String callNumber;
	private String id;
	private int waitTime;
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param callNumber
	 * @param id
	 * @param waitTime
	 */
	public RetryAlarmCallback(Context context, String callNumber, String id, int waitTime) {
		this.context = context;
		this.callNumber = callNumber;
		this.id = id;
		this.waitTime = waitTime;
	}
	
	@Override
	public void postExec(boolean result, int statusCode) {
		// On success the web cache is cleared, so the WebView does not keep showing resources from
		// before the update.
		if(result) {
			SmartIVRUtils.clearWebCache(context);
		} else {
			Intent intent = new Intent(context, SmartIVRRetryReceiver.class);
			intent.putExtra("call_number", callNumber);
			intent.putExtra("id", id);
			intent.putExtra("waittime", waitTime);
			// Request code 0 means a later failure reuses the same PendingIntent with its extras
			// updated, so a new alarm replaces any pending one instead of adding another.
			PendingIntent lPendingIntent = PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// waitTime is in seconds. For example, 300 schedules the retry 5 minutes from now.
			calendar.add(Calendar.SECOND, waitTime);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires by wall-clock time and wakes the device to run the retry.
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), lPendingIntent);
		}
	}

}
