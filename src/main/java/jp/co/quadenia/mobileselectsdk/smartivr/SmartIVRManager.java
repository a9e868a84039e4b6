package jp.co.quadenia.mobileselectsdk.smartivr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.bridge.InterceptRecord;
import jp.co.quadenia.mobileselectsdk.network.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartIVRManager
{
	private static final String TAG = SmartIVRManager.class.getSimpleName();
	
	
	/**
	 * スマートIVR画面呼出
	 * スマートIVRの画面呼出をする
	 * @param activity アクティビティ
	 * @param arg1 スマートIVR設定値
	 */
	public static void CallSmartIVR( Activity activity, Object arg1 ) {
		// Any arg1 that is not an InterceptRecord, including null, leaves data null, and the call
		// then does nothing.
		InterceptRecord data = null;
		if( arg1 instanceof InterceptRecord )
			data = (InterceptRecord)arg1;
		
		if( activity != null && data != null ) {
			Logger.d( TAG, "Download_Timeout:" + data.getDownloadTimeout() );
		
			// The order of this array must follow SmartIvrConfig.SettingsRecordType ordinals,
			// since values are read back by ordinal; DNIS, action and application ID appear twice
			// on purpose of position, not by accident of value.
			String[] settings = new String[] {
					data.getApplicationID(),
					data.getDNIS(),
					data.getAction(),
					data.getSettingsVersion(),
					data.getDNIS(),
					data.getAction(),
					data.getApplicationID(),
					data.getPermitMessage(),
					data.getDisplayDisable(),
					data.getDisplayDisableNot(),
					data.getID(),
					data.getDownloadTimeout(),
					data.getCanGetUserPhoneNumber()
			};
			String callNumber = settings[ SmartIvrConfig.SettingsRecordType.MS_SETTINGS_RECORD_TYPE_CALL_NUMBER.ordinal() ];
			if( callNumber != null ) {
				String apkPath = SmartIVRUtils.getApkPath( activity );
				String dataPath = SmartIVRUtils.getDataFilePath( activity );
				if( apkPath != null && dataPath != null ) {	
					// A recorded licence for this number goes straight to the action; otherwise
					// the permit flag decides between showing the licence screen and proceeding
					// without consent.
					if( SmartIVRUtils.checkLicense( dataPath, callNumber ) ) {
						SmartIVRUtils.action( activity, settings );
					} else if( data.getPermitToBoolean() ) {
						try {
							final Intent intent = new Intent( activity, SmartIVRLicenseActivity.class );
							intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
							intent.putExtra( "MS_SETTINGS_RECORD", settings );
							activity.startActivity( intent );
						} catch( Exception e ) {
							Logger.d( TAG, e.toString() );
						}
					} else {
						// The "_not_permit" marker makes enabling the app and sending the call log
						// happen only on the first call for this number; later calls go straight
						// to the action.
						if( !SmartIVRUtils.checkLicense( dataPath, callNumber + "_not_permit" ) ) {
							QuadeNiaSDKFacade.appEnabled( activity.getApplicationContext() );
							SmartIVRUtils.setLicenseAccepted( dataPath, callNumber + "_not_permit" );
							LogDispatcher.recordAndSendCall( settings );
						}
						SmartIVRUtils.action( activity, settings );
					}
				}
			}
		}
	}
	/**
	 * スマートIVR画面呼出
	 * スマートIVRの画面呼出をする
	 * @param activity アクティビティ
	 * @param data JSON形式文字列のデータ
	 */
	public static void CallSmartIVR( Activity activity, String data ) {
		// Malformed JSON is logged and dropped, so nothing is shown.
		try {
			JSONObject jsonObj = new JSONObject( data );
			InterceptRecord ir = new InterceptRecord( jsonObj );
			CallSmartIVR( activity, ir );
		} catch ( JSONException e ) {
			Logger.e( TAG, e.toString() );
		}
	}
	/**
	 * ログ送信
	 * @param context コンテキスト
	 */
	public static void SendLog( Context context, String id ) {
		if( context != null && id != null ) {
			String apkPath = SmartIVRUtils.getApkPath( context );
			String dataFilePath = SmartIVRUtils.getDataFilePath( context );
			if( apkPath != null && dataFilePath != null && SmartIVRUtils.checkNetworkEnabled( context ) ) {
				Gson gson = new Gson();
				try {
					String path = dataFilePath + "/" + SmartIvrConfig.operationLogJson;
					// The log file is deleted right after reading, before the upload starts, so a
					// failed upload does not resend the same entries from disk.
					FileReader reader = new FileReader( path );
					InterceptLogPayload logPayload;
					try {
						logPayload = (InterceptLogPayload)gson.fromJson( reader, InterceptLogPayload.class );
					} finally {
						reader.close();
					}
					String json = gson.toJson( logPayload );
					new File( path ).delete();
					new LogUploadTask( context, path, json ).execute( SmartIvrConfig.operationLogUrl );
					Logger.d( TAG, "LoadLog:Suncceeded" );
				} catch( FileNotFoundException e ) {
					Logger.d( TAG, e.toString() );
				} catch( IOException e ) {
					Logger.d( TAG, e.toString() );
				} catch( JsonParseException e ) {
					// A broken file could not be read at a later send either, so it is deleted.
					Logger.d( TAG, e.toString() );
					new File( dataFilePath + "/" + SmartIvrConfig.operationLogJson ).delete();
				}
			}
		}
	}
	/**
	 * リソース更新
	 * @param context コンテキスト
	 * @param waitTime 再試行までの待ち時間(秒)
	 * @return 実行したらtrue
	 */
	public static boolean UpdateResource( Context context, String dnis, String resourceId, int waitTime ) {
		// On refusal to start, the callback is run at once with false so the retry alarm path
		// still gets a result.
		PostExecCallback ca = new RetryAlarmCallback( context, dnis, resourceId, waitTime );
		boolean result = UpdateResource( context, dnis, resourceId, ca );
		if( result == false ) {
			ca.postExec( false, 0 );
		}
			
		return result;
	}
	/**
	 * リソース更新
	 * @param context コンテキスト
	 * @param ca コールバック
	 * @return 実行したらtrue
	 */
	public static boolean UpdateResource( Context context, String dnis, String resourceId, PostExecCallback ca ) {
		boolean result = false;
		if( context != null && dnis != null && resourceId != null && ca != null ) {
			int timeout = 5000;
			String apkPath = SmartIVRUtils.getApkPath( context );
			String dataFilePath = SmartIVRUtils.getDataFilePath( context );
			// Resources are only fetched for a DNIS whose licence is already recorded and only
			// while the network is up.
			if( apkPath != null && dataFilePath != null && SmartIVRUtils.checkLicense( dataFilePath, dnis ) && SmartIVRUtils.checkNetworkEnabled( context ) ) {
				String packageName = context.getPackageName();
				final String downloadUrl = SmartIvrConfig.dataUrl + packageName + SmartIvrConfig.versionPathPrefix + resourceId;
				ResourceVersionChecker ver = new ResourceVersionChecker( context, ca, dataFilePath, resourceId, timeout );
				result = SmartIVRUtils.downloadAsync( context, downloadUrl, ver, timeout );
			}
		}
		return result;
	}
	/**
	 * ライセンスの確認
	 * @param context コンテキスト
	 * @return ライセンスが有ればtrue
	 */
	public static boolean checkLicense( final Context context ) {
		return SmartIVRUtils.hasLicenseFiles( context ) ? true : false;
	}
	/**
	 * ライセンスの確認
	 * @param context コンテキスト
	 * @param dnis 電話番号
	 * @return 許諾済みをならtrue
	 */
	public static boolean checkLicense( final Context context, String dnis ) {
		return SmartIVRUtils.hasLicense( context, dnis ) ? true : false;
	}
}
