package jp.co.quadenia.mobileselectsdk.bridge;

import android.content.Context;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.HttpTransport;
import jp.co.quadenia.mobileselectsdk.network.UrlConnectionTransport;

/**
 * ファイルダウンロード用
 */
public class FileDownloader extends UrlConnectionTransport {

	// ==================================================================================================
	// static methods
	// ==================================================================================================
	/**
	 * ネットワーク接続の可能性をチェックする。
	 * @return ネットワークが使用可能かどうか。
	 */
	public static boolean checkNetworkEnabled() {
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return false;
		}
		return HttpTransport.checkNetworkEnabled(context);
	}

	// ==================================================================================================
	// public methods
	// ==================================================================================================
	/**
	 * コンストラクタ。
	 */
	public FileDownloader() {
		// Default timeouts are 3000 connect and 5000 read, in the units UrlConnectionTransport
		// uses.
		super(3000, 5000);
	}

	/**
	 * コンストラクタ。
	 * @param timeout アクセスタイムアウト。
	 */
	public FileDownloader(int timeout) {
		super(timeout, timeout);
	}

	/**
	 * コンストラクタ。
	 * @param connectTimeout 接続タイムアウト。
	 * @param readTimeout 読み込みタイムアウト。
	 */
	public FileDownloader(int connectTimeout, int readTimeout) {
		super(connectTimeout, readTimeout);
	}

	/**
	 * ファイルのダウンロードを実施する。
	 * @param url ダウンロードURL。
	 * @param isGet GETメソッドかどうか。
	 * @param outputFilePath 出力ファイルパス。
	 * @param postData POST用データ。
	 * @return ダウンロードに成功したかどうか。
	 */
	public boolean doDownloadFile(String url, boolean isGet,
			String outputFilePath, String postData) {
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return false;
		}
		return downloadFile(context, url, isGet, outputFilePath, postData);
	}

	/**
	 * ファイルのダウンロード（GET）を実施する。
	 * @param url ダウンロードURL。
	 * @param outputFilePath 出力ファイルパス。
	 * @return ダウンロードに成功したかどうか。
	 */
	public boolean doGetDownloadFile(String url, String outputFilePath) {
		// GET sends no body, so postData is null.
		return doDownloadFile(url, true, outputFilePath, null);
	}

	/**
	 * ファイルダウンロード（POST）する。
	 * @param url ダウンロードURL。
	 * @param outputFilePath 出力ファイルパス。
	 * @param postParam POST用のパラメータ。
	 * @return ダウンロードに成功したかどうか。
	 */
	public boolean doPostDownloadFile(String url, String outputFilePath,
			String postParam) {
		return doDownloadFile(url, false, outputFilePath, postParam);
	}
}
