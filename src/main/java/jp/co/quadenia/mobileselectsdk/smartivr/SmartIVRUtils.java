package jp.co.quadenia.mobileselectsdk.smartivr;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.ixnotec.nci.NciApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.bridge.FileResources;
import jp.co.quadenia.mobileselectsdk.network.HttpTransport;
import jp.co.quadenia.mobileselectsdk.network.Logger;

public class SmartIVRUtils {

	private static final String TAG = SmartIVRUtils.class.getSimpleName();

    /*
     * Adjust volume
     *
     * @param Activity activity
     *
     * @param int streamType
     *
     * @param int direction
     *
     * @return boolean
     */
    protected static boolean adjustVolume(Activity activity, int streamType, int direction) {
        boolean bFix = false;

        if (activity instanceof Activity && !activity.isFinishing()) {

            final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

            audioManager.adjustStreamVolume(streamType, direction, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);

            bFix = true;

        }
        return bFix;
    }

    /*
     * Lower Volume
     * 
     * @param Activity activity
     * 
     * @param int streamType
     * 
     * @return boolean
     */
    protected static boolean lowerVolume(Activity activity, int streamType) {
        return adjustVolume(activity, streamType, AudioManager.ADJUST_LOWER);
    }

    /*
     * Raise Volume
     * 
     * @param Activity activity
     * 
     * @param int streamType
     * 
     * @return boolean
     */
    protected static boolean raiseVolume(Activity activity, int streamType) {
        return adjustVolume(activity, streamType, AudioManager.ADJUST_RAISE);
    }

    /*
     * Whether there is a license
     * 
     * @param Context context
     * 
     * @return boolean
     */
    protected static boolean hasLicenseFiles(Context context) {
        boolean hasLicense = false;

        String dataFilePath = getDataFilePath(context);
        if (dataFilePath instanceof String && dataFilePath.length() > 0) {
            LicenseFileFilter filter = new LicenseFileFilter();
            File[] licenseFiles = (new File(dataFilePath)).listFiles(filter);
            if (licenseFiles == null) {
                return hasLicense;
            }
            for (File f : licenseFiles) {
                if (f.exists()) {
                    hasLicense = true;
                    break;
                }
            }
        }
        return hasLicense;
    }

    /*
     * Whether you have a particular license
     *
     * @param Context context
     *
     * @param String strKey
     *
     * @return boolean
     */
    protected static boolean hasLicense(Context context, String strKey) {
        boolean bLicense = false;

        if (strKey instanceof String && strKey.length() > 0) {

            String dataFilePath = getDataFilePath(context);

            if (dataFilePath instanceof String && dataFilePath.length() > 0) {

                bLicense = SmartIVRUtils.checkLicense(dataFilePath, strKey);

                if (!bLicense) {
                    bLicense = SmartIVRUtils.checkLicense(dataFilePath, strKey + "_not_permit");
                }

            }

        }
        return bLicense;
    }

    static class LicenseFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            boolean ret = false;

            if (filename.endsWith(".license")) {
                ret = true;
            }

            return ret;
        }

    }


	private static String stripDotSuffix(final String input) {
		int pos = input.indexOf('.');
		return pos > 0 ? input.substring(0, pos) : input;
	}

	protected static boolean clearWebViewCache(WebView mainWebView) {

		boolean bWebView = false;

		if (mainWebView instanceof WebView) {

			try {

				mainWebView.clearCache(false);
				Thread.sleep(100);
				mainWebView.clearCache(true);
				Thread.sleep(100);

				bWebView = true;

			} catch (Exception e) {
                Logger.printStackTrace(e);
			}

		}
		return bWebView;
	}

	protected static boolean clearWebCache(Context context) {
		boolean bClear = false;
		if (context instanceof Context) {
			WebView mainWebView = new WebView(context);
			bClear = SmartIVRUtils.clearWebViewCache(mainWebView);
		}
		return bClear;
	}

	public static boolean checkNetworkEnabled(Context context) {
        return HttpTransport.checkNetworkEnabled(context);
	}

    public static boolean downloadAsync(Context context, String strUrl, DownloadCallback callback, int readTimeout) {
		boolean bASync = false;

		try {
			DownloadTask downloadTask = new DownloadTask(context, callback, readTimeout);

			downloadTask.execute(strUrl);

			bASync = true;

        } catch (Exception e) {
            Logger.logDebug(TAG, e.toString());
        }

		return bASync;
	}

	/**
	 * Starts the activity
	 *
	 * @param activity
	 * @param strUrl
	 */
	public static boolean startActivity(Activity activity, String strUrl) {
		boolean ret = false;

		String[] splitApps = strUrl.substring(4,strUrl.length()).split("/");

		if (splitApps.length >= 2) {
			try {
				final Intent intent = new Intent();

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.setClassName(splitApps[0], splitApps[1]);

				activity.startActivity(intent);

				ret = true;
            } catch (Exception e) {
                Logger.logDebug(TAG, e.toString());
            }
		}

		return ret;
	}

	/*
	 * Call
	 *
	 * @param Activity activity
	 *
	 * @param String strPhone
	 *
	 * @return boolean
	 */
	public static boolean callPhone(Activity activity, String strPhone) {
		return callPhone(activity, strPhone, false);
	}

	/*
	 * Make a phone call
	 *
	 * @param Activity activity
	 *
	 * @param String strPhone
	 *
     * @param int    volumeBackTime
	 *
	 * @return boolean
	 */
	public static boolean callPhone(Activity activity, String strPhone, int volumeBackTime) {
		return callPhone(activity, strPhone, volumeBackTime, false);
	}

	/*
	 * Make a phone call
	 *
	 * @param Activity activity
	 *
	 * @param String strPhone
	 *
     * @param int	 volumeBackTime
     *
     * @param boolean hideLog
	 *
	 * @return boolean
	 */
    public static boolean callPhone(Activity activity, String strPhone, int volumeBackTime, boolean hideLog) {
		boolean bCall = false;

		try {

            int nowVolume = 0;

            if (volumeBackTime > 0) {
                final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

                nowVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
            }

            if (!hideLog) {
                QuadeNiaSDKFacade.callPhone(strPhone);
            } else {
                QuadeNiaSDKFacade.callPhoneWithoutHistory(strPhone);
            }

            if (volumeBackTime > 0) {
                final Intent intent = new Intent(activity, SmartIVRSoundResumeReceiver.class);
                intent.putExtra("SOUND_VOLUME", nowVolume);
                PendingIntent sender = PendingIntent.getBroadcast(activity, 0, intent, 0);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, volumeBackTime);

                AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
            }

            bCall = true;

		} catch (Exception e) {
            Logger.logDebug(TAG, e.toString());
		}

		return bCall;
	}

	/*!
	 * Call
	 *
	 * @param strPhone
     * @param hideLog
	 */
	public static boolean callPhone(Activity activity, String strPhone, boolean hideLog) {
		boolean bCall = false;

        String[] arrPhone = strPhone.split("/");

        int size = arrPhone.length;

        if (size > 0) {
            String strPhoneNum = arrPhone[0];

            int volumeBackTime = 0;

            try {
                volumeBackTime = Integer.valueOf(arrPhone[1]);
            } catch (Exception e) {
                Logger.logDebug(TAG, e.toString());
            }

            bCall = callPhone(activity, strPhoneNum, volumeBackTime, hideLog);
        }

		return bCall;
	}

    @Deprecated
	public static boolean callPhoneWithHistory(Activity activity, String strPhone) {
		return callPhone(activity, strPhone);
	}

	public static boolean callPhoneWithoutHistory(Activity activity, String strPhone) {
		return callPhone(activity, strPhone, true);
	}

	/*
	 * Copy the default content and the named download archive to local storage
	 *
	 * @param Activity activity
	 *
	 * @param String Archive name
	 */
	public static void dataCopy2Local(Activity activity, String strName) {
		SmartIVRUtils.dataCopy2Local(activity.getApplicationContext(), strName);
	}

	public static void dataCopy2Local(final Context context, String strName) {
		SmartIVRUtils.dataCopyDefaultContent(context);
		SmartIVRUtils.localDataCopy2Local(context, "/download/" + strName, strName + ".zip");
	}

	public static void dataCopyDefaultContent(final Context context) {
		SmartIVRUtils.localDataCopy2Local(context, "/default", "default.zip");
	}

	/*
	 * Copy the file
	 *
	 * @param Activity activity
	 *
	 * @param subPath
	 *
	 * @param String Archive file name
	 */
	public static void localDataCopy2Local(Activity activity, String subPath, String entryPath) {
		SmartIVRUtils.localDataCopy2Local(activity.getApplicationContext(), subPath, entryPath);
	}

	/*
	 * Copy the file
	 *
	 * @param Context context
	 *
	 * @param String of subPath
	 *
	 * @param String Archive file name
	 */
	public static void localDataCopy2Local(Context context, String subPath, String entryPath) {
        Logger.logDebug(TAG, String.format("localDataCopy2Local(%s, %s) start!!", subPath, entryPath));

		String dataFilePath = SmartIVRUtils.getDataFilePath(context);
		String strApkPath = SmartIVRUtils.getApkPath(context);

		if (strApkPath != null) {

			String strDataPath = dataFilePath + subPath;

			SmartIVRUtils.zipCopy2Local(strDataPath, strApkPath, entryPath);

		}

        Logger.logDebug(TAG, String.format("localDataCopy2Local(%s, %s) end...", subPath, entryPath));
	}

	/**
	 * Current time in seconds
	 */
	public static long getTimestamp() {
		Date date = new Date();
		return date.getTime() / 1000;
	}

	public static long getTimestampMS() {
		Date date = new Date();
		return date.getTime();
	}

	static class JsLogCallback implements ValueCallback<String> {

		@Override
		public void onReceiveValue(String value) {
			Logger.logDebug(TAG, value);
		}

	}

	/**
	 * JavaScript intended to make it could run through the Web View
	 *
	 * @param WebView   webView
	 *
	 * @param String javaScript
	 */
	public static void loadUrl(WebView webView, String javaScript) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			webView.loadUrl(javaScript);
		} else {
			webView.evaluateJavascript(javaScript, new JsLogCallback());
		}
	}

	/*
	 * Create the license file that marks the key as accepted
	 *
	 * @param String dataFilePath
	 *
	 * @param String strKey
	 */
	public static void setLicenseAccepted(String dataFilePath, String strKey) {

		try {

			StringBuilder licensePath = new StringBuilder().append(dataFilePath).append("/").append(strKey).append(".license");
			File parentLicense = new File(licensePath.toString()).getParentFile();

			if (!parentLicense.exists()) {
				parentLicense.mkdirs();
			}

			licensePath = new StringBuilder().append(dataFilePath).append("/").append(strKey).append(".license");
			new File(licensePath.toString()).createNewFile();

        } catch (Exception e) {
            Logger.logError(TAG, e.toString());
		}

	}

	public static boolean checkLicense(String dataFilePath, String strKey) {

		StringBuilder licensePath = new StringBuilder().append(dataFilePath).append("/").append(strKey).append(".license");

		File file = new File(licensePath.toString());

		return file.exists();
	}

	public static void zipCopy2Local(String strDataPath, String strApkPath, String path) {
		long localVersion;
		ZipEntry zipEntry;
        ZipInputStream zis = null;

        Logger.logDebug(TAG, String.format("zipCopy2Local(%s, %s, %s) start!!", strDataPath, strApkPath, path));

		if (!FileResources.isResourceExists(path)) {
            Logger.logDebug(TAG, String.format("%s is not exists...", path));
			return;
		}

		try {

			zis = new ZipInputStream(new FileInputStream(strApkPath));

			while ((zipEntry = zis.getNextEntry()) != null) {
				if (zipEntry.getName().equals(path)) {
					// Get the version of data internally
					localVersion = SmartIVRUtils.getLocalVersionLong(strDataPath + "/");

					if (localVersion == 0) {
						SmartIVRUtils.copy2Local(zis, strDataPath);

						// Close your handle
						zis.close();

						return;
					} else if (localVersion < SmartIVRUtils.getApkVersionLong(zis)) {
						// The APK holds a newer version: delete data in local folder
						SmartIVRUtils.delete(new File(strDataPath));

						// Close your handle
						zis.close();

                        // Reopen the APK and copy the archive again
						zis = new ZipInputStream(new FileInputStream(strApkPath));

						while ((zipEntry = zis.getNextEntry()) != null) {
							if (zipEntry.getName().equals(path)) {
								SmartIVRUtils.copy2Local(zis, strDataPath);

								// Exit loop
								break;
							}

							zis.closeEntry();

						}

						// Close your handle
						zis.close();

						return;
					}

					// Close your handle
					zis.close();

					return;
				}

				zis.closeEntry();

			}

			// Close your handle
			zis.close();

        } catch (Exception e) {
            Logger.logError(TAG, e.toString());

			// Close your handle
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e2) {
					Logger.logError(TAG, e2.toString());
				}
			}
		}

	}

	/**
	 * Version of the local data as a number
	 *
	 * @param String strLocalDataPath
	 */
	public static long getLocalVersionLong(String strLocalDataPath) {
		String strLocalVersion = SmartIVRUtils.getLocalVersion(strLocalDataPath);

		long local = 0;
		try {
			local = Long.valueOf(strLocalVersion);
		} catch (Exception e) {
			// パースエラーの場合は0とする
		}

		return local;
	}

	/*
	 * To retrieve the version in local storage
	 *
	 * @param String strLocalDataPath
	 */
	public static String getLocalVersion(String strLocalDataPath) {
		String strLocalVersion = "";

		File fileName = new File(strLocalDataPath + "ver");
		if (fileName.exists()) {
			try {
				FileReader fr = new FileReader(fileName);

				try {
					char[] localVersion = new char[14];

					// Number of characters read so far into the array
					int len = 0;

					while (len < 14) {
						len += fr.read(localVersion, len, 14 - len);
					}

					strLocalVersion = String.valueOf(localVersion);
				} finally {
					fr.close();
				}
            } catch (Exception e) {
                Logger.logError(TAG, e.toString());
			}
		}

		return strLocalVersion;
	}

	/*
	 *
	 * Archive to get version
	 *
	 * @param ZipInput is
	 */
	public static String getApkVersion(InputStream iInputStream) {
		String strApkVersion = "";
		try {
			ZipEntry zipEntry;

			byte[] buf = new byte[14];

			ZipInputStream zis = new ZipInputStream(iInputStream);
			while ((zipEntry = zis.getNextEntry()) != null) {
				if (zipEntry.getName().equals("ver")) {

					int l = 0;
					do {
						l += zis.read(buf, l, 14 - l);
					} while (l < 14);

					strApkVersion = new String(buf);

					// Exit loop
					break;
				}

				zis.closeEntry();

			}

		} catch (Exception e) {
            Logger.logDebug(TAG, e.toString());
		}

		return strApkVersion;
	}

	/*
	 *
	 * Archive to get version
	 *
	 * @param ZipInput is
	 */
	public static long getApkVersionLong(InputStream iInputStream) {
		String strApkVersion = SmartIVRUtils.getApkVersion(iInputStream);

		long local = 0;
		try {
			local = Long.valueOf(strApkVersion);
		} catch (Exception e) {
		}

		return local;
	}

	/**
	 * Copy from Zip
	 *
	 * @param ZipInputStream zis
	 *
	 * @param String         localDataPath
	 */
	public static void copy2Local(InputStream zipStream, String localDataPath) throws IOException {
		byte[] buf = new byte[4096];

		String fileName;

		ZipEntry zipEntry;

		ZipInputStream zis = new ZipInputStream(zipStream);

		File baseDir = new File(localDataPath).getCanonicalFile();

		while ((zipEntry = zis.getNextEntry()) != null) {
			fileName = zipEntry.getName();

			// Entries that would resolve outside the local folder are skipped
			if (!isWithinDirectory(baseDir, new File(localDataPath + "/" + fileName))) {
				zis.closeEntry();
				continue;
			}

			// A folder entry only makes its folder
			if (zipEntry.isDirectory()) {
				new File(localDataPath + "/" + fileName).mkdirs();
				zis.closeEntry();
				continue;
			}

			// Generate a local path to files in ZIP
			File parent = new File(localDataPath + "/" + fileName).getParentFile();

			if (!parent.exists()) {
				parent.mkdirs();
			}

			FileOutputStream fos = new FileOutputStream(localDataPath + "/" + fileName);

			try {
				int l;

				while ((l = zis.read(buf)) != -1) {
					fos.write(buf, 0, l);
				}
			} finally {
				fos.close();
			}

			// Close your handle
			zis.closeEntry();
		}
	}

	private static boolean isWithinDirectory(File canonicalBaseDir, File target) throws IOException {
		String base = canonicalBaseDir.getPath();
		String targetPath = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return targetPath.startsWith(prefix);
	}

	/**
	 * Delete a file, or a directory with everything in it
	 *
	 * @param File dir
	 */
	public static void delete(File dir) {

		if (!dir.exists()) {
			return;
		}

        // If it is a file, delete
		if (dir.isFile()) {
			dir.delete();
			return;
		}

        // If it is a directory, it removes everything in the folder
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();

			for (int i = 0; i < files.length; i++) {
				delete(files[i]);
			}

			dir.delete();
		}

	}

	/**
	 * Get the local storage absolute path to the file
	 *
	 * @param Context context
	 */
	public static String getDataFilePath(Context context) {
		String ret = null;

		if (context instanceof Context) {
			File filesDir = context.getFilesDir();

			ret = filesDir.getAbsolutePath();
		}

		return ret;
	}

	/**
	 * Get the full path to the cache file
	 *
	 * @param Context context
	 */
	public static String getCacheFilePath(Context context) {
		String ret = null;

		if (context instanceof Context) {
			File filesDir = context.getCacheDir();

			ret = filesDir.getAbsolutePath();
		}

		return ret;
	}

	/**
	 * Get the absolute path of the APK file
	 *
	 * @param Context context
	 */
	public static String getApkPath(Context context) {
		String ret = null;

		if (context instanceof Context) {

			PackageManager packageManager = context.getPackageManager();

			try {
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

				ret = applicationInfo.sourceDir;

            } catch (Exception e) {
                Logger.logError(TAG, e.toString());
            }

		}

		return ret;
	}

	/**
	 * The resource ID is determined from the file name (without extension) and the resource type
	 *
	 * @param context Application context
	 * @param name filename
	 * @param type resource type (strings, layout, style, view, drawable, etc. ...)
	 * @return resource ID
	 */
	public static int getResourceId(Context context, final String name, final String type) {
		return context.getResources().getIdentifier(stripDotSuffix(name), type, context.getPackageName());
	}

	/**
	 * Layout ID call
	 *
	 * @param context
	 * @param name File name
     *
	 * @return Layout ID
	 */
	public static int getLayoutResourceId(Context context, final String name) {
		return getResourceId(context, name, SmartIvrConfig.RESTYPE_LAYOUT);
	}

	/**
	 * View ID call
	 *
	 * @param context
	 * @param name File name
     *
	 * @return View ID
	 */
	public static int getViewResourceId(Context context, final String name) {
		return getResourceId(context, name, SmartIvrConfig.RESTYPE_VIEW);
	}

	/**
	 * Style ID call
	 *
	 * @param Context context
	 * @param String name File name without extension
	 *
	 * @return Style ID
	 */
	public static int getStyleResourceId(Context context, final String name) {
		return getResourceId(context, name, SmartIvrConfig.RESTYPE_STYLE);
	}

	/**
	 * Strings ID call
	 *
	 * @param context
	 * @param name File name
     *
	 * @return Strings ID
	 */
	public static int getStringsResourceId(Context context, final String name) {
		return getResourceId(context, name, SmartIvrConfig.RESTYPE_STRINGS);
	}

	/**
	 * Drawable ID call
	 *
	 * @param context
	 * @param name File name
     *
	 * @return Drawable ID
	 */
	public static int getDrawableResourceId(Context context, final String name) {
		return getResourceId(context, name, SmartIvrConfig.RESTYPE_DRAWABLE);
	}

    public static boolean isNotNullString(String s) {
        return s != null && !s.equals("");
    }

    public static void action(Activity activity, String[] r) {
        try {
            NciApi.endCall();

            String strUrl = r[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_INTERCEPT_TYPE.ordinal()];
            
            if (strUrl.indexOf("http://") == 0 || strUrl.indexOf("https://") == 0) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
                } catch (Exception e) {
                    Logger.logDebug(TAG, e.toString());
                }
                
                LogDispatcher.recordAndSendPlay(r);
            } else if (strUrl.indexOf("app:") == 0) {
                SmartIVRUtils.startActivity(activity, strUrl);

                LogDispatcher.recordAndSendPlay(r);
            } else if (strUrl.indexOf("tel:") == 0) {
                if (strUrl.length() > 4) {
                    SmartIVRUtils.callPhone(activity, strUrl.substring(4));
                }

                LogDispatcher.recordAndSendPlay(r);
            } else if(strUrl.indexOf("telwoh:") == 0) {
                if(strUrl.length() > 7) {
                    SmartIVRUtils.callPhoneWithoutHistory(activity, strUrl.substring(7));
                }

                LogDispatcher.recordAndSendPlay(r);
            } else {
                SmartIVRUtils.dataCopy2Local(activity, r[SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_DOWNLOAD_TAG.ordinal()]);

                try {
                    Intent intent = new Intent(activity, SmartIVRActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("MS_SETTINGS_RECORD", r);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Logger.logDebug(TAG, e.toString());
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG, e.toString());
        }
    }

}
