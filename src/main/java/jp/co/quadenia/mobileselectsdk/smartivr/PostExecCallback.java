package jp.co.quadenia.mobileselectsdk.smartivr;

/**
 * ダウンロード後処理を実行するためのコールバックのためのインターフェース
 * ResourceVersionChecker,ResourceDownloaderクラスのコンストラクタの引数として渡され、
 * 各インスタンスの処理終了時にpostExec()が呼び出される
 * 
 */
public interface PostExecCallback {
	/**
	 * ダウンロード処理後に実行する処理を記述
	 * 
	 * @param result
	 * @param statusCode
	 */
	public void postExec(boolean result, int statusCode);
}
