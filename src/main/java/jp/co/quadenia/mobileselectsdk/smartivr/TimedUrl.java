package jp.co.quadenia.mobileselectsdk.smartivr;

/**
 * URLと時刻の組.
 */
public class TimedUrl {
		/** URL. */
		public String url;
		/** 時刻. */
		public long time;
	}
