package jp.co.quadenia.mobileselectsdk.smartivr;

/**
 * 画面設定値格納クラス
 * 
 */
public class ScreenConfig {

    /** タグ情報 */
    public String tag;

    /** スタートメッセージ */
    public String start_message;

    /** スタート時の効果音 */
    public String start_sound;

    /** 終了時の効果音 */
    public String end_sound;

    /** タッチサウンド */
    public String touch_sound;

    /** フッター表示有無 */
    public int is_footer;

    /** 設定ボタンの表示有無 */
    public int is_setting;

    /** スピーカーボタンの表示有無 */
    public int is_speaker;

    /** 戻るボタンの表示有無 */
    public int is_back;

    /** 下部のイメージの表示有無 */
    public int is_top;

    /** サスペンドからの復帰時間 */
    public int resume_time;

    /** 終了アクション */
    public String end_action;
}
