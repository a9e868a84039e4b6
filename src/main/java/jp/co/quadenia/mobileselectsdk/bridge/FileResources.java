/*
 * Static wrappers over FileUtils that supply the application Context from QuadeNiaSDKFacade, so
 * callers need not hold one. Each method fetches the context and, when it is null, returns a fixed
 * fallback: false for checks and writes, 0 for resource IDs, null for streams, URLs and text.
 * Otherwise it delegates to the FileUtils method of the same name with the same arguments plus the
 * context.
 */
package jp.co.quadenia.mobileselectsdk.bridge;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.network.FileUtils;

/**
 * リソース・ファイル操作の便利関数
 */
public class FileResources extends FileUtils {

	// ==================================================================================================
	// static methods
	// ==================================================================================================

	/**
	 * ファイル削除
	 * @param deleteFileName
	 * @return
	 */
	public static boolean deleteFile(String deleteFileName) {
		// The instanceof test is false for null, so this branch is the null-context case, and
		// deletion is reported as failed.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return false;
		}
		return FileUtils.deleteFile(context, deleteFileName);
	}

	/**
	 * drawableのID取得
	 * @param name リソース名
	 * @return 失敗した場合は0、成功した場合は該当するdrawableIDが返る
	 */
	public static int getDrawableResourceId(String name) {

		// 0 is never a valid Android resource ID, so it serves as the failure value both here and
		// in the documented not-found case.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return 0;
		}
		return FileUtils.getDrawableResourceId(context, name);
	}

	/**
	 * ファイルを入力ストリームで取得
	 * @param filename
	 * @return
	 * @throws FileNotFoundException
	 */
	public static FileInputStream getFileAsStream(String filename)
			throws FileNotFoundException {
		// Without a context this returns null instead of throwing; FileNotFoundException can come
		// only from the delegated call.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return null;
		}
		return FileUtils.getFileAsStream(context, filename);
	}

	/**
	 * layoutのリソースID取得
	 * @param name ファイル名
	 * @return 失敗した場合は0、成功した場合は該当するlayoutIDが返る
	 */
	public static int getLayoutResourceId(String name) {

		// Returns 0 with no context, the same value documented for a layout that is not found.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return 0;
		}
		return FileUtils.getLayoutResourceId(context, name);
	}

	/**
	 * リソースのID取得
	 * @param name リソース名
	 * @return 失敗した場合は0、成功した場合は該当するリソースIDが返る
	 */
	public static int getRawResourceId(String name) {

		// Returns 0 when no context is available, matching the documented failure value for a raw
		// resource.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return 0;
		}
		return FileUtils.getRawResourceId(context, name);
	}

	/**
	 * リソースのURL取得
	 * @param name フォルダ/ファイル名
	 * @return 成功した場合はリソースのURLを返す
	 */
	public static URL getResource(String name) {
		// null here means no context; only the documented success case returns a URL.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return null;
		}
		return FileUtils.getResource(context, name);
	}

	/**
	 * リソースの入力ストリーム取得
	 * @param name フォルダ/ファイル名
	 * @return 成功した場合はリソースの入力ストリームを返す
	 */
	public static InputStream getResourceAsStream(String name) {
		// A null stream is returned when no context is available, so callers must check before
		// reading.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return null;
		}
		return FileUtils.getResourceAsStream(context, name);
	}

	/**
	 * リソースファイルを取得
	 * @param name フォルダ/ファイル名
	 * @return 失敗した場合はnull
	 */
	public static String getResourceFile(String name) {

		// null here matches the documented failure value, so callers need only one null check.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return null;
		}
		return FileUtils.getResourceFile(context, name);
	}

	/**
	 * stringsのID取得
	 * @param name リソース名
	 * @return 失敗した場合は0、成功した場合は該当するstringsIDが返る
	 */
	public static int getStringsResourceId(String name) {

		// 0 covers both a missing context and the documented failure to find the strings resource.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return 0;
		}
		return FileUtils.getStringsResourceId(context, name);
	}

	/**
	 * viewのIDを取得する
	 * @param name
	 * @return
	 */
	public static int getViewResourceId(String name) {
		// Yields 0 without a context, in line with the other ID lookups in this class.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return 0;
		}
		return FileUtils.getViewResourceId(context, name);
	}

	/**
	 * ファイル存在チェック
	 * @param filename
	 * @return
	 */
	public static boolean isFileExists(String filename) {
		// A missing context reports the file as absent rather than raising an error.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return false;
		}
		return FileUtils.isFileExists(context, filename);
	}

	/**
	 * リソースの存在チェック
	 * 
	 * @param name フォルダ/ファイル名
	 * @return リソースが存在する時trueを返す
	 */
	public static boolean isResourceExists(String name) {
		// A missing context reports the resource as absent; the name may be a folder or file path,
		// as documented.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return false;
		}
		return FileUtils.isResourceExists(context, name);
	}

	/**
	 * ファイルを読む
	 * @param filename
	 * @return
	 */
	public static String readFile(String filename) {
		// null text means no context; otherwise the read is done by FileUtils against the
		// application context.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return null;
		}
		return FileUtils.readFile(context, filename);
	}

	/**
	 * Rawファイルを読み込む
	 * @param rawfileId
	 * @return
	 */
	public static String readRawFile(int rawfileId) {
		// Looks up by numeric raw resource ID; the String overload below takes a name instead.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return null;
		}
		return FileUtils.readRawFile(context, rawfileId);
	}

	/**
	 * Rawファイルを読み込む
	 * @param rawfileName
	 * @return
	 */
	public static String readRawFile(String rawfileName) {
		// Name-based overload; with no context both overloads return null.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return null;
		}
		return FileUtils.readRawFile(context, rawfileName);
	}

	/**
	 * RawファイルをWriteFilename に保存
	 * @param writeFilename
	 * @return
	 */
	public static boolean readRawWriteFile(String writeFilename) {
		// Only the target file name is passed in; which raw data is written is decided inside
		// FileUtils.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return false;
		}
		return FileUtils.readRawWriteFile(context, writeFilename);
	}

	/**
	 * リソースファイルを読み込んで書き出す
	 * 
	 * @param name リソースファイル/フォルダ名
	 * @param outdir 出力先
	 * @return 成功した場合trueが返る
	 */
	public static boolean readResourceWriteFile(String name, String outdir) {
		// outdir is forwarded unchanged; false covers the no-context case as well as the
		// documented failure.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return false;
		}
		return FileUtils.readResourceWriteFile(context, name, outdir);
	}

	/**
	 * ファイルリネーム
	 * @param oldName
	 * @param newName
	 * @return
	 */
	public static boolean renameFile(String oldName, String newName) {
		// The rename counts as failed when no context is available; both names are forwarded
		// unchanged.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return false;
		}
		return FileUtils.renameFile(context, oldName, newName);
	}

	/**
	 * zipファイルを解凍する
	 * 
	 * @param zippath
	 * @param outpath
	 * @param passwd
	 * @return
	 */
	public static boolean unzipFile(String zippath, String outpath, String passwd) {
		// passwd is forwarded as given; without a context nothing is extracted and false is
		// returned.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return false;
		}
		return FileUtils.unzipFile(context, zippath, outpath, passwd);
	}

	/**
	 * ファイルを書き込む
	 * @param outfilename
	 * @param value
	 * @return
	 */
	public static boolean writeFile(String outfilename, String value) {
		// value is written by FileUtils under outfilename; a missing context makes the write
		// report false.
		Context context = QuadeNiaSDKFacade.getApplicationContext();
		if (!(context instanceof Context)) {
			return false;
		}
		return FileUtils.writeFile(context, outfilename, value);
	}
}
