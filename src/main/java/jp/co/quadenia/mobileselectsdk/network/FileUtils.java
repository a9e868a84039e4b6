package jp.co.quadenia.mobileselectsdk.network;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * FileUtils
 */
public class FileUtils {
	static final String TAG = FileUtils.class.getSimpleName();


	/**
	 * readFile
	 *
	 * @param context
	 * @param is
	 * @return
	 */
	public static String readFile(Context context, InputStream is) {
		String result = null;
		// This decodes with the default charset and closes the stream; an exception returns null.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			StringBuffer sb = new StringBuffer();
			String line = "";

			while ((line = reader.readLine()) != null) {
				// Line breaks are normalised to "\n" and a final "\n" is always added, even if the
				// input had none.
				sb.append(line);
				sb.append("\n");
			}

			reader.close();

			result = sb.toString();

		} catch (Exception e) {
			Logger.printStackTrace(e);
		}

		return result;
	}

	/**
	 * ファイル書き込み（文字列）
	 *
	 * @param context
	 * @param filename
	 * @param body
	 * @return
	 */
	public static boolean writeFile(Context context, String filename, String body) {
		BufferedWriter bw;
		boolean result = true;

		// MODE_PRIVATE overwrites any existing file of the same name.
		try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			bw = new BufferedWriter(new OutputStreamWriter(fos));
			bw.write(body);
			bw.close();

		} catch (Exception e) {
			Logger.printStackTrace(e);
			result = false;
		}

		return result;
	}

	/**
	 * ファイル書き込み（InputStream）
	 *
	 * @param context
	 * @param filename
	 * @param is
	 * @return
	 */
	public static boolean writeFile(Context context, String filename, InputStream is) {
		boolean result = false;
		// A null stream throws inside the try and returns false, e.g. for a missing class-loader
		// resource. The stream is closed on every path.
		try (BufferedInputStream bis = new BufferedInputStream(is, 1024)) {
			// The whole input is buffered in memory before writing, so the file is never created
			// if reading fails partway.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int line = 0;
			while(-1 != (line = bis.read(buffer))) {
				stream.write(buffer, 0, line);
			}
			stream.flush();
			stream.close();
			bis.close();

			// This overload is chosen because stream is a ByteArrayOutputStream, not an
			// InputStream.
			result = writeFile(context, filename, stream);
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		return result;
	}

	/**
	 * ファイル書き込み（byte[]）
	 *
	 * @param context
	 * @param filename
	 * @param html
	 * @return
	 */
	public static boolean writeFile(Context context, String filename, ByteArrayOutputStream html) {
		boolean result = false;
		// The stream is closed on every path; a failed write may leave a partial file.
		try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			fos.write(html.toByteArray());
			fos.close();

			result = true;
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		return result;
	}

	/**
	 * resource URL
	 *
	 * @param context
	 * @param filename
	 * @return
	 */
	public static URL getResource(Context context, String filename) {
		// ClassLoaderは毎回参照
		ClassLoader classLoader = context.getClassLoader();
		// Returns null if no resource has that name.
		return classLoader.getResource(filename);
	}

	/**
	 * resource existance
	 *
	 * @param context
	 * @param filename
	 * @return
	 */
	public static boolean isResourceExists(Context context, String filename) {
		boolean result = false;
		URL url = getResource(context, filename);
		if(url instanceof URL){
			result = true;
		}
		return result;
	}

	/**
	 * resource InputStream
	 *
	 * @param context
	 * @param filename
	 * @return
	 */
	public static InputStream getResourceAsStream(Context context, String filename) {
		// ClassLoaderは毎回参照
		ClassLoader classLoader = context.getClassLoader();
		return classLoader.getResourceAsStream(filename);
	}

	/**
	 * resource read
	 *
	 * @param context
	 * @param filename
	 * @return
	 */
	public static String getResourceFile(Context context, String filename) {
		InputStream is = getResourceAsStream(context, filename);
		// A missing resource gives a null stream, and readFile then returns null.
		String result = readFile(context, is);
		return result;
	}

	/**
	 * raw read
	 *
	 * @param context
	 * @param id
	 * @return
	 */
	public static String readRawFile(Context context, int id) {
		// A bad id throws Resources.NotFoundException here, outside any catch.
		InputStream is = context.getResources().openRawResource(id);
		String result = readFile(context, is);
		return result;
	}

	/**
	 * raw ID
	 *
	 * @param context
	 * @param filename
	 * @return
	 */
	public static int getRawResourceId(Context context, String filename){
		String defType = "raw";
		return getResourceId(context, filename, defType);
	}
	/**
	 * drawable ID
	 *
	 * @param context
	 * @param filename
	 * @return
	 */
	public static int getDrawableResourceId(Context context, String filename){
		String defType = "drawable";
		return getResourceId(context, filename, defType);
	}
	/**
	 * strings ID
	 *
	 * @param context
	 * @param filename
	 * @return
	 */
	public static int getStringsResourceId(Context context, String filename){
		String defType = "string";
		return getResourceId(context, filename, defType);
	}
	/**
	 * layout ID
	 *
	 * @param context
	 * @param filename
	 * @return
	 */
	public static int getLayoutResourceId(Context context, String filename){
		String defType = "layout";
		return getResourceId(context, filename, defType);
	}
	/**
	 * view ID
	 *
	 * @param context
	 * @param filename
	 * @return
	 */
	public static int getViewResourceId(Context context, String filename){
		String defType = "id";
		return getResourceId(context, filename, defType);
	}
	/**
	 * 拡張子を除外
	 *
	 * @param filename
	 * @return
	 */
	public static String removeExtension(String filename){
		int pos = filename.indexOf('.');
		// Cut at the first dot, but only when it is not at index 0, e.g. "a.b.txt" becomes "a" and
		// ".cfg" stays ".cfg".
		if(0 < pos){
			filename = filename.substring(0, pos);
		}
		return filename;
	}
	/**
	 * resource ID
	 *
	 * @param context
	 * @param filename
	 * @param defType
	 * @return
	 */
	public static int getResourceId(Context context, String filename, String defType){
		filename = FileUtils.removeExtension(filename);
		Resources resources = context.getResources();
		String packageName = context.getPackageName();
		// getIdentifier returns 0 when no resource matches, and callers test for that.
		int id = resources.getIdentifier(filename, defType, packageName);
		return id;
	}
	/**
	 * resource writeFile
	 *
	 * @param context
	 * @param res_filename
	 * @param filename
	 * @return
	 */
	public static boolean readResourceWriteFile(Context context, String res_filename, String filename) {
		// write file
		InputStream is = getResourceAsStream(context, res_filename);
		boolean result = writeFile(context, filename, is);
		return result;
	}
	/**
	 * rawResourceWriteFile
	 *
	 * @param context
	 * @param raw_filename
	 * @return
	 */
	public static boolean readRawWriteFile(Context context, String raw_filename) {
		int id = getRawResourceId(context, raw_filename);
		if(id == 0){
			return false;
		}
		// The output file keeps the raw_filename given, extension included, even though the lookup
		// dropped it.
		boolean result = readRawWriteFile(context, id, raw_filename);
		return result;
	}
	/**
	 * rawResourceWriteFile
	 *
	 * @param context
	 * @param res_id
	 * @param filename
	 * @return
	 */
	public static boolean readRawWriteFile(Context context, int res_id, String filename) {
		// write file
		InputStream is = context.getResources().openRawResource(res_id);
		boolean result = writeFile(context, filename, is);
		return result;
	}
	/**
	 * ファイル読み込み（文字列）
	 *
	 * @param context
	 * @param filename
	 * @return
	 */
	public static String readFile(Context context, String filename) {
		BufferedReader reader;
		String result = null;
		try (FileInputStream fis = context.openFileInput(filename)) {
			reader = new BufferedReader(new InputStreamReader(fis));
			StringBuffer sb = new StringBuffer();
			String line = "";

			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}

			reader.close();

			result = sb.toString();

		} catch (Exception e) {
			Logger.printStackTrace(e);
		}

		return result;
	}

	/**
	 * rawResourceRead
	 *
	 * @param context
	 * @param raw_filename
	 * @return
	 */
	public static String readRawFile(Context context, String raw_filename) {
		int id = getRawResourceId(context, raw_filename);
		if(id == 0){
			return null;
		}
		return readRawFile(context, id);
	}
	/**
	 * ファイル削除
	 *
	 * @param context
	 * @param filename
	 * @return
	 */
	public static boolean deleteFile(Context context, String filename) {
		return context.deleteFile(filename);
	}

	/**
	 * ファイル存在チェック
	 *
	 * @param context
	 * @param filePath
	 * @return
	 */
	public static boolean isFileExists(Context context, String filePath) {
		// This resolves the name inside the app's private files directory.
		File file = context.getFileStreamPath(filePath);
		return file.exists();
	}

	/**
	 * ファイル名変更
	 *
	 * @param context
	 * @param from
	 * @param to
     * @return
	 */
	public static boolean renameFile(Context context, String from, String to) {
		File frFile = context.getFileStreamPath(from);
		File toFile = context.getFileStreamPath(to);
		boolean bResult = false;
		// Returns false if the source is missing; renameTo may also fail if the target exists.
		if (frFile.exists()) {
			bResult = frFile.renameTo(toFile);
		}
		return bResult;
	}

	/**
	 * ファイル読み込み（InputStream）
	 * @param context
	 * @param name
	 * @return
	 * @throws FileNotFoundException
     */
	public static FileInputStream getFileAsStream(Context context, String name) throws FileNotFoundException {
		return context.openFileInput(name);
	}
	/**
	 * 単一ファイル解凍
	 *
	 * @param context
	 * @param zipFile
	 * @param zipEntryName
	 * @param extractFile
	 * @return
	 */
	public static boolean unzipFile(Context context, String zipFile, final String zipEntryName, final String extractFile) {
		boolean ret = false;
		ZipFile zipEntryFile = null;
		try {
			zipEntryFile = new ZipFile(context.getFileStreamPath(zipFile));

			if(Logger.DEBUG){
				// zipファイルリスト表示
				Enumeration<? extends ZipEntry> list = zipEntryFile.entries();
				while(list.hasMoreElements()){
					ZipEntry zen = list.nextElement();
					Logger.d(TAG, "zip file list: " + zen.getName());
				}
			}
			// getEntry returns null for an unknown name, and getInputStream then throws; the catch
			// below turns this into false.
			ZipEntry entry = zipEntryFile.getEntry(zipEntryName);
			ret = writeFile(context, extractFile, zipEntryFile.getInputStream(entry));

		} catch (ZipException e) {
			Logger.printStackTrace(e);
		} catch (IOException e) {
			Logger.printStackTrace(e);
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			// The close runs in finally so the zip is released on every path; the instanceof test
			// is redundant after the null check.
			if(zipEntryFile != null && zipEntryFile instanceof ZipFile) {
				try {
					zipEntryFile.close();
				} catch (IOException e) {
					Logger.printStackTrace(e);
				} catch (Exception e) {
					Logger.printStackTrace(e);
				}
			}
		}

		return ret;
	}
}
