package jp.co.quadenia.mobileselectsdk;

import jp.co.quadenia.mobileselectsdk.bridge.OptRequestReceiver;

/**
 * OPTパラメータを取得するクラス
 */
public class MSSDKOptReceiver extends OptRequestReceiver {

	/** OPTインアプリではないが、 Opt-In状態 (0x00000002) */
	public static final int OPT_IN_OTHER = 2;
	/** OPTインアプリによるOpt-In状態 (0x00000001) */
	public static final int OPT_IN_SELF = 1;
	/** Opt選択状態が未決定 (0x00000000) */
	public static final int OPT_NOT_YET = 0;
	/** OPTインアプリではないが、 Opt-Out状態 (0xFFFFFFFE) */
	public static final int OPT_OUT_OTHER = -2;
	/** OPTインアプリによるOpt-Out状態 (0xFFFFFFFF) */
	public static final int OPT_OUT_SELF = -1;

	/**
	 * MSSDKOptReceiver のコンストラクタ
	 */
	public MSSDKOptReceiver() {
		// Kept public with no arguments so the receiver can be created by class name; all
		// behaviour comes from OptRequestReceiver. The OPT_* constants encode state by sign:
		// positive is opt-in, negative is opt-out and zero is undecided.
		super();
	}
}
