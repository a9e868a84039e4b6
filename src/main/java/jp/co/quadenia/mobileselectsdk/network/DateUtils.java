/*
 * Converts between epoch milliseconds, Calendar and strings in the yyyy-MM-dd HH:mm:ss pattern,
 * using the default time zone. A non-positive timestamp gives null; a null or unparsable input
 * gives -1.
 */
package jp.co.quadenia.mobileselectsdk.network;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * DateUtils
 */
public class DateUtils {
	/**
	 * long値をCalendarに変換
	 *
	 * @param timestamp
	 * @return
	 */
	public static Calendar getCalendarFromLong(long timestamp){
		Calendar result = null;
		// Zero and negative values, including -1 from the converters below, give null rather than
		// a Calendar.
		if(timestamp > 0){
			result = Calendar.getInstance();
			result.setTimeInMillis(timestamp);
		}
		return result;
	}

	/**
	 * long値を日付け文字列に変換
	 *
	 * @param timestamp
	 * @return
	 */
	public static String getDateStringFromLong(long timestamp){
		String result = null;
		if(timestamp > 0){
			result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
		}
		return result;
	}

	/**
	 *
	 * Calendarをlong値に変換
	 *
	 * @param calendar
	 * @return
	 */
	public static long getLongFromCalender(Calendar calendar){
		// instanceof is false only for null, so a null calendar returns -1.
		if(!(calendar instanceof Calendar)){
			return -1;
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * 日付け文字列をlong値に変換
	 *
	 * @param dateString
	 * @return
	 */
	public static long getLongFromDateString(String dateString){
		if(!(dateString instanceof String)){
			return -1;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long result = 0;
		try {
			result = sdf.parse(dateString).getTime();
		} catch (ParseException e) {
			Logger.printStackTrace(e);
			// A parse failure returns -1, the same value as a null input.
			result = -1L;
		}
		return result;
	}
}
