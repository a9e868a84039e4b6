/*
 * Top-level JSON shape for log records: the record list plus its count as text.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import java.util.ArrayList;

/**
 * 秘密警察ログをまとめてJSONで送信・保存する際の形式
 * 
 */
public class InterceptLogPayload {

    public ArrayList<InterceptLogEntry> log_data;

    public String total_results;
}
