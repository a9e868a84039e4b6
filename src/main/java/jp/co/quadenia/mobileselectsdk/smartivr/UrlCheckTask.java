/*
 * Runs the checker's URL check and reports the result through the handler. A non-null message is
 * sent with what 1 and the message as obj. A null result is sent as an empty message with what -1.
 */
package jp.co.quadenia.mobileselectsdk.smartivr;

import android.os.Handler;
import android.os.Message;

class UrlCheckTask implements Runnable {
	
	final SmartIVRJsInterface checker;
	
	private final String url;
	private final int timeout;
	private final Handler handler;
	
	UrlCheckTask( SmartIVRJsInterface checker, String url, int timeout, Handler handler ) {
		this.checker = checker;
		this.url = url;
		this.timeout = timeout;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		final String message = checker.checkURL( url, timeout );
		if( message != null ) {
			final Message msg = Message.obtain( handler, 1, message );
			handler.sendMessage( msg );
		} else {
			handler.sendEmptyMessage( -1 );
		}
	}
	
}
