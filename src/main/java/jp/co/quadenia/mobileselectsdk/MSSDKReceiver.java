/*
 * Subclasses IntentReceiver without adding fields or overrides, so all of its behavior comes from
 * the parent class.
 */
package jp.co.quadenia.mobileselectsdk;

import jp.co.quadenia.mobileselectsdk.bridge.IntentReceiver;

/**
 * インテントを取得するクラス
 */
public class MSSDKReceiver extends IntentReceiver {

	/**
	 * MSSDKReceiver のコンストラクタ
	 */
	public MSSDKReceiver() {
		super();
	}
}
