/*
 * Subclasses GcmBroadcastReceiver with an empty body, so all behavior comes from the base class.
 */
package com.quadenia.somcprein;

import jp.co.quadenia.quadenia.GcmBroadcastReceiver;

public class GcmReceiver extends GcmBroadcastReceiver {


}
