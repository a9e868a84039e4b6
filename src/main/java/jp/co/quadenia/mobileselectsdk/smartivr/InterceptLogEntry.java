/*
 * Holds one intercept log record as public fields that Gson writes to and reads from JSON, and
 * makes per-event copies of a template record. Clone copies the device and settings fields and
 * always stamps the running SDK version. It leaves content and event_date unset for the caller to
 * fill.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;

/**
 * 秘密警察ログデータ
 * 
 * 1件の秘密警察ログデータを保持する
 * 
 */
public class InterceptLogEntry {

    /** アプリID */
    public String application_id;

    /** ログデータの蓄積日時 */
    public long event_date;

    /** Carrier情報 */
    public String carrier;

    /** IMEI */
    public String imei;

    /** 秘密警察ファイルバージョン */
    public String intercept_file_version;

    /** 秘密警察番号 */
    public String intercept_number;

    /** 秘密警察種別 */
    public String intercept_type;

    /** モデル名 */
    public String model;

    /** パフォーマンスデーターID */
    public String performance_application_id;

    /** ログの内容 */
    public String content;

    /** IMSI */
    public String imsi;

    /** SDKバージョン */
    public String library_sdk_version;

    /**
     * 開始時間
     */
    public long intercept_date;

	/**
	 * 本オブジェクトのコピーを生成する。
	 * 
	 * @return コピーされた<code>InterceptLogEntry</code>オブジェクト
	 */
    public InterceptLogEntry Clone() {
        // Each string below is rebuilt from its characters, so the copy holds its own String
        // instances; fields that are null in the source stay null in the copy.
        InterceptLogEntry clone = new InterceptLogEntry();

        if (this.application_id != null) {
            clone.application_id = String.copyValueOf(application_id.toCharArray());
        }

        if (this.carrier != null ) {
            clone.carrier = String.copyValueOf(carrier.toCharArray());
        }

        if (this.imei != null) {
            clone.imei = String.copyValueOf(imei.toCharArray());
        }

        if (this.intercept_file_version != null) {
            clone.intercept_file_version = String.copyValueOf(intercept_file_version.toCharArray());
        }

        // Unlike the other strings, intercept_number is copied without a null check, so Clone
        // needs it to be set on the source.
        clone.intercept_number = String.copyValueOf(intercept_number.toCharArray());

        if (this.intercept_type != null) {
            clone.intercept_type = String.copyValueOf(intercept_type.toCharArray());
        }

        if (this.model != null) {
            clone.model = String.copyValueOf(model.toCharArray());
        }

        if (this.performance_application_id != null) {
            clone.performance_application_id = String.copyValueOf(performance_application_id.toCharArray());
        }


        if (this.imsi != null) {
            clone.imsi = String.copyValueOf(imsi.toCharArray());
        }

        // The version comes from QuadeNiaSDKFacade.SDK_VERSION rather than from the source, so
        // every copy reports the SDK that is running now.
        clone.library_sdk_version = QuadeNiaSDKFacade.SDK_VERSION;

        // intercept_date is a primitive copied as it is; content and event_date are not copied at
        // all.
        clone.intercept_date = this.intercept_date;

        return clone;
    }
}
