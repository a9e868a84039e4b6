package jp.co.quadenia.mobileselectsdk.smartivr;

/**
 * 画面待ち時間設定値格納クラス
 * 
 */
public class PageTimeSetting {

    /** 画面名 */
    public String page;

    /** 待ち時間 */
    public int time;
}
