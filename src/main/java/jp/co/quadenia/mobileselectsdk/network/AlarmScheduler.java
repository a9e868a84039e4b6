/*
 * Works out when the next alarm should fire and registers it with the system AlarmManager.
 * Subclasses supply the enable flag, base time, span, PendingIntent and result callbacks. The
 * constructor stores the Context, calls onBound, then calls scheduleAlarm at once, so every hook
 * runs inside the superclass constructor, before any field a subclass sets in its own constructor.
 * computeNextAlarm picks the time and scheduleAlarm registers it or reports failure. cancelAlarm
 * removes the alarm through the same getPendingIntent.
 */
package jp.co.quadenia.mobileselectsdk.network;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.Calendar;

public abstract class AlarmScheduler {

  /**
   * Chooses the offset adjustBySpan adds to the current time when getBaseTime gives no time;
   * SPAN_20_HOUR takes the final else branch there.
   */
  public enum SpanType {
    SPAN_20_HOUR,
    SPAN_SHORT,    // 2days and 20 hours later
    SPAN_LONG,      // 30days and 20 hours later
    SPAN_ONE_HOUR,
  }


  //---------------------------------------
  // instance members
  //---------------------------------------
  Context context;


  //---------------------------------------
  // virtual methods: hooks
  //---------------------------------------
  protected abstract boolean isEnabled();

  protected abstract Calendar getBaseTime();

  protected abstract void onBound(AlarmScheduler self);

  protected abstract void onScheduled(Calendar scheduled);

  protected abstract void onScheduleFailed();

  protected  abstract PendingIntent getPendingIntent();

  protected  abstract SpanType getSpanType();

  // constant spans
  protected static final long SPAN_TWO_DAYS = 1000L * 60 * 60 * 24 * 2 + 1000L * 60 * 60 * 20;
  /**
   * Thirty days plus twenty hours, 2,664,000,000 ms; the leading 1000L keeps the product in long,
   * since it is past the int range.
   */
  protected static final long SPAN_THIRTY_DAYS = 1000L * 60 * 60 * 24 * 30 + 1000L * 60 * 60 * 20;

  public AlarmScheduler(Context context) {
    // init must come first so that scheduleAlarm finds the Context through getContext.
    init(context, this);
    scheduleAlarm();
  }

  protected Calendar addTwentyHours(Calendar calendar) {
    calendar.add(Calendar.HOUR_OF_DAY, 20);
    return calendar;
  }

  protected void cancelAlarm() {
    Context context = getContext();
    // instanceof is also false for null, so a missing Context makes this return without touching
    // AlarmManager.
    if (!(context instanceof Context)) {
      return;
    }
    PendingIntent pendingIntent = getPendingIntent();
    if (!(pendingIntent instanceof PendingIntent)) {
      return;
    }
    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    am.cancel(pendingIntent);
  }

  @TargetApi(Build.VERSION_CODES.M)
  void setAlarm(AlarmManager am, int alarmType, long triggerAtMillis, PendingIntent pendingIntent) {
    // Unlike set, setAndAllowWhileIdle lets the alarm fire while the device is in Doze; it is only
    // reached when the BuildVersion check in scheduleAlarm passes.
    am.setAndAllowWhileIdle(alarmType, triggerAtMillis, pendingIntent);
  }

  protected void setContext(Context aContext) {
    context = aContext;
  }

  protected void init(Context context, AlarmScheduler self) {
    setContext(context);
    // scheduleAlarm also calls this with two nulls on failure, so onBound must accept a null
    // scheduler.
    onBound(self);
  }

  protected Calendar addThirtyDaysAndHours(Calendar calendar) {
    calendar.add(Calendar.DATE, 30);
    calendar.add(Calendar.HOUR_OF_DAY, 20);
    return calendar;
  }

  protected Calendar addOneHour(Calendar calendar) {
    calendar.add(Calendar.HOUR_OF_DAY, 1);
    return calendar;
  }

  protected Context getContext() {
    return context;
  }

  /**
   * Returns null when disabled. A base time now or later is returned as is. A past base time gives
   * now plus one hour, e.g. base 09:00 at 10:30 gives 11:30. With no base time, the result is now
   * plus the span.
   */
  protected Calendar computeNextAlarm() {
    if (!isEnabled()) {
      return null;
    }

    long currentTimeMillis = System.currentTimeMillis();
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(currentTimeMillis);
    Calendar baseTime = getBaseTime();
    if (baseTime instanceof Calendar) {
      if (baseTime.compareTo(now) >= 0) {
        return baseTime;
      } else {
        addOneHour(now);
        return now;
      }
    } else {
      adjustBySpan(now);
      return now;
    }
  }

  /**
   * Adds twenty hours as well as two days, matching SPAN_SHORT.
   */
  protected Calendar addTwoDays(Calendar calendar) {
    calendar.add(Calendar.DATE, 2);
    calendar.add(Calendar.HOUR_OF_DAY, 20);
    return calendar;
  }

  protected Calendar adjustBySpan(Calendar calendar) {
    SpanType spanType = getSpanType();
    // getSpanType must not return null, because equals is called on its result.
    if (spanType.equals(SpanType.SPAN_SHORT)) {
      addTwoDays(calendar);
    } else if (spanType.equals(SpanType.SPAN_LONG)) {
      addThirtyDaysAndHours(calendar);
    } else if (spanType.equals(SpanType.SPAN_ONE_HOUR)) {
      addOneHour(calendar);
    } else {
      addTwentyHours(calendar);
    }
    return  calendar;
  }

  protected void scheduleAlarm() {
    Calendar nextAlarm = computeNextAlarm();
    if (!(nextAlarm instanceof Calendar)) {
      // Clears the Context and tells onBound null before reporting failure, so a later cancelAlarm
      // finds no Context and returns.
      init(null, null);
      onScheduleFailed();
      return;
    }

    Context context = getContext();
    if (!(context instanceof Context)) {
      // A missing Context or PendingIntent returns quietly: neither onScheduled nor
      // onScheduleFailed is called.
      return;
    }

    PendingIntent pendingIntent = getPendingIntent();
    if (!(pendingIntent instanceof PendingIntent)) {
      return;
    }

    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    // RTC uses wall-clock time and does not wake the device; only the call that sets it depends on
    // the platform level.
    if (BuildVersion.isLaterThanMarshmallow()) {
      setAlarm(am, AlarmManager.RTC, nextAlarm.getTimeInMillis(), pendingIntent);
    } else {
      am.set(AlarmManager.RTC, nextAlarm.getTimeInMillis(), pendingIntent);
    }
    onScheduled(nextAlarm);
  }

}
