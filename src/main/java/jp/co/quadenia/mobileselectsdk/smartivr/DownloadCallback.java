package jp.co.quadenia.mobileselectsdk.smartivr;

/**
 * 非同期通信終了時コールバック.
 */
public interface DownloadCallback {
	/**
	 * Download実行後、コールバック呼出.
	 * @param data 通信結果.
	 * @param status 通信ステータス. TRUE:成功 FALSE:失敗.
	 * @param statusCode サーバからのステータスコード
	 */
	public void exec(byte[] data, boolean status, int statusCode);
}
