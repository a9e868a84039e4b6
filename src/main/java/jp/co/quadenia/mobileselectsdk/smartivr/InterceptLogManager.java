/*
 * Buffers intercept log records in memory, keeps them in a JSON file under the given directory and
 * sends them to the operation log URL. The constructor fills a template record from device
 * information and the settings array, and addEntry clones it for each event. flushLog first calls
 * loadLog, which puts the file's records ahead of those in memory and deletes the file, then hands
 * the JSON to a LogUploadTask that writes it back to the same path if sending fails. saveLog
 * instead writes the buffered records to the file and empties the buffer.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.quadenia.mobileselectsdk.bridge.EncryptedDeviceInfo;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * 秘密警察ログの操作機能を保持する
 * 
 */
public class InterceptLogManager {

	/** 秘密警察ログリソース格納先 */
	private String logPath;
	/** Activityオブジェクト */
	private Activity activity;
	/** インターセプト時に作成された秘密警察ログデータ */
	private ArrayList<InterceptLogEntry> entries = new ArrayList<InterceptLogEntry>();
	/** SDKから取得した情報を保持領域 */
	private InterceptLogEntry currentEntry = new InterceptLogEntry();

	private static final String TAG = InterceptLogManager.class.getSimpleName();

	public InterceptLogManager(Activity activity, String fileDir, String[] settingsRecord) {
		this.activity = activity;
		// loadLog reads this path, saveLog overwrites it and LogUploadTask receives it, so all
		// three share one file.
		logPath = fileDir + "/" + SmartIvrConfig.operationLogJson;

		EncryptedDeviceInfo encryptedDeviceInfo = new EncryptedDeviceInfo(true);
		this.currentEntry.carrier = encryptedDeviceInfo.getCarrier();
		this.currentEntry.imei = encryptedDeviceInfo.getIMEI();
		this.currentEntry.imsi = encryptedDeviceInfo.getIMSI();
		this.currentEntry.model = encryptedDeviceInfo.getModel();
		// 秘密警察情報取得
		this.currentEntry.application_id = settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_APPLICATION_ID
				.ordinal()];
		// Each value is read from settingsRecord at the ordinal of a SettingsRecordType constant,
		// so the array must be long enough for the largest ordinal used.
		this.currentEntry.intercept_file_version = settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_INTERCEPT_FILE_VERSION
				.ordinal()];
		this.currentEntry.intercept_number = settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_INTERCEPT_NUMBER
				.ordinal()];
		this.currentEntry.intercept_type = settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_INTERCEPT_TYPE
				.ordinal()];
		this.currentEntry.performance_application_id = settingsRecord[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_PERFORMANCE_APPLICATION_ID
				.ordinal()];

		// intercept_date is set once here, so every record cloned by this manager carries the
		// construction time, while event_date is stamped per entry.
		this.currentEntry.intercept_date = SmartIVRUtils.getTimestamp();
	}

	long getInterceptDate() {
		long ret = 0;
		try {
			ret = this.currentEntry.intercept_date;
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		return ret;
	}

	/**
	 * 引数の内容を秘密警察ログデータとして保持オブジェクトに追加する。
	 * 
	 * @param content ログの内容
	 */
	void addEntry(String content) {
		InterceptLogEntry entry = this.currentEntry.Clone();
		entry.content = content;
		entry.event_date = SmartIVRUtils.getTimestamp();
		this.entries.add(entry);
	}

	/**
	 * 保存すする秘密警察ログデータテキストをファイルとして書き込む
	 * 
	 * @param path 保存先パス
	 * @param contents 保存するテキスト
	 * @return (成功true/失敗false)
	 */
	boolean writeFile(String path, String contents) {
		// Null or empty text writes nothing and returns false, which saveLog passes on when no
		// records are buffered.
		if (contents == null || contents.length() <= 0) {
			return false;
		}

		try {
			FileWriter fileWriter = new FileWriter(path);
			try {
				fileWriter.write(contents);
			} finally {
				fileWriter.close();
			}
			return true;
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		return false;
	}

	/**
	 * 保持オブジェクトの最新の秘密警察ログ中身を取得する。
	 * 
	 * @return 最新の秘密警察ログ中身
	 */
	protected String getLastContent() {
		String ret = null;
		if (this.entries == null || this.entries.isEmpty()) {
			return ret;
		}

		int size = this.entries.size();

		if (size > 0) {
			// The last element is the newest because addEntry appends and loadLog places the
			// file's records before the buffered ones.
			ret = this.entries.get(size - 1).content;
		}

		return ret;
	}

	/**
	 * 保持オブジェクトに秘密警察ログデータを追加する。 JSONファイルからデータを取得して項目に追加する。 ファイルの読み込みエラーは無視する。
	 */
	void loadLog() {
		FileReader fileReader = null;
		Gson gson = new Gson();
		try {
			fileReader = new FileReader(this.logPath);
			InterceptLogPayload data;
			try {
				data = gson.fromJson(fileReader, InterceptLogPayload.class);
			} finally {
				fileReader.close();
			}
			// Gson gives null for an empty file and no list for one without log_data; the entries
			// in memory then stay as they are.
			if (data != null && data.log_data != null) {
				if (this.entries != null && !this.entries.isEmpty()) {
					// すでに入っているログが存在する場合はファイルから取得したログに追加
					Logger.logDebug(TAG, "operation log is exists: " + entries.size());
					// Buffered records go after the file's records, so for example 3 stored and 2
					// new give a 5-entry list in that order.
					data.log_data.addAll(this.entries);
				}
				this.entries = data.log_data;
			}

			// ログファイル削除
			File curFile = new File(this.logPath);
			// The file is deleted after any successful read, even when it held no list, so its
			// records now exist only in memory until saveLog or a failed upload writes them again.
			curFile.delete();

			Logger.logDebug(TAG, "LoadLog:Suncceeded");
		} catch (FileNotFoundException e) {
			Logger.logDebug(TAG, e.toString());
		} catch (IOException e) {
			Logger.logDebug(TAG, e.toString());
		} catch (JsonParseException e) {
			// A broken file could not be read at a later flush either, so it is deleted.
			Logger.logDebug(TAG, e.toString());
			new File(this.logPath).delete();
		}

		// This keeps entries non-null afterwards.
		if (this.entries == null) {
			this.entries = new ArrayList<InterceptLogEntry>();
		}
	}

	/**
	 * 保持オブジェクトの秘密警察ログデータをJSONファイルで保存する
	 * 
	 * @return (成功true/失敗false)
	 */
	boolean saveLog() {
		// serializeLog empties the buffer and writeFile overwrites the file, so records already in
		// the file survive only if loadLog merged them first.
		return this.writeFile(this.logPath, this.serializeLog());
	}

	/**
	 * 秘密警察ログデータ保持の集合体をBoxingしてJSONで送信する
	 */
	void flushLog() {
		this.loadLog();

		if (this.entries == null || this.entries.isEmpty()) {
			return;
		}

		InterceptLogPayload payload = new InterceptLogPayload();
		payload.log_data = new ArrayList<InterceptLogEntry>(this.entries);
		payload.total_results = Integer.toString(this.entries.size());

		GsonBuilder gb = new GsonBuilder();
		gb.serializeNulls(); // Nullデータも対象にする。
		Gson gson = gb.create();

		String data = gson.toJson(payload);
		// The task gets the log path so it can write the JSON back to the file when sending does
		// not succeed.
		LogUploadTask logUploadTask = new LogUploadTask(activity, this.logPath, data);
		logUploadTask.execute(SmartIvrConfig.operationLogUrl);
		// The buffer is cleared as soon as the task is started, not when it completes; the file
		// the task may write is what keeps unsent records.
		this.entries.clear();
	}

	/**
	 * 秘密警察ログデータ操作オブジェクトのデータ集合をBoxingして文字列で取得する。
	 * 
	 * @return 秘密警察ログデータの文字列
	 */
	String serializeLog() {
		String data = null;
		if (this.entries == null || this.entries.isEmpty()) {
			return data;
		}

		try {
			InterceptLogPayload payload = new InterceptLogPayload();
			payload.log_data = new ArrayList<InterceptLogEntry>(this.entries);
			// Clearing here makes serializeLog consume the buffer: a second call returns null
			// until new entries arrive.
			this.entries.clear();
			payload.total_results = Integer.toString(payload.log_data.size());

			GsonBuilder gb = new GsonBuilder();
			gb.serializeNulls(); // Nullデータも対象にする。
			Gson gson = gb.create();

			data = gson.toJson(payload);
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}

		return data;
	}
}
