/*
 * Builds and posts one notification, choosing builder and posting calls by platform level.
 * setNotification rejects a non-positive icon id, then makes a builder; on Oreo and later with a
 * ChannelConfig, builder first registers a silent channel. It then sets icon, title, text, time,
 * ticker and the optional content and delete intents, adds the launcher image as large icon on
 * Nougat and later, and posts. The small icon resource id is also the notification id, so a second
 * notification with the same icon replaces the first.
 */
package jp.co.quadenia.mobileselectsdk.network;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

public class NotificationHelper {
  static final String TAG = NotificationHelper.class.getSimpleName();

  /**
   * Holds the channel id, name and importance read by builder and setChannelId.
   */
  public static class ChannelConfig {
    String channelId;
    String channelName;
    int importance;

    @TargetApi(Build.VERSION_CODES.M)
    public ChannelConfig(String channelId, String channelName, int importance) {
      this.channelId = channelId;
      this.channelName = channelName;
      // A negative importance falls back to IMPORTANCE_DEFAULT; e.g. -1 becomes 3.
      this.importance = (importance < 0) ? NotificationManager.IMPORTANCE_DEFAULT : importance;
    }

    public ChannelConfig(String channelId, String channelName) {
      this.channelId = channelId;
      this.channelName = channelName;
      this.importance = NotificationManager.IMPORTANCE_DEFAULT;
    }
  }

  public static Notification.Builder builder(Context context) {
    return new Notification.Builder(context);
  }

  @TargetApi(Build.VERSION_CODES.O)
  public static Notification.Builder builder(Context context, ChannelConfig config) {
    try {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel channel = new NotificationChannel(config.channelId, config.channelName, config.importance);
      // Setting a null sound makes the channel silent.
      channel.setSound(null, null);
      notificationManager.createNotificationChannel(channel);
    }catch (Exception e){
      Logger.printStackTrace(e);
    }
    return new Notification.Builder(context, config.channelId);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static void notify(Context context, int resIdSmallIcon, Notification.Builder builder) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Uses the small icon resource id as the notification id.
    notificationManager.notify(resIdSmallIcon, builder.build());
  }

  public static void notifyEarlierThanJellyBean(Context context, int resIdSmallIcon, Notification.Builder builder) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // getNotification is the builder's posting call before JellyBean; setNotification picks it
    // there in place of build.
    notificationManager.notify(resIdSmallIcon, builder.getNotification());
  }

  @TargetApi(Build.VERSION_CODES.O)
  public static Notification.Builder setChannelId(Notification.Builder builder, String channelId) {
    return builder.setChannelId(channelId);
  }

  public static boolean setNotification(Context context, final int resIdSmallIcon, String title, String text, Intent intent, PendingIntent deleteIntent, String channelId) {
    // Wraps the id in a ChannelConfig with a fixed channel name and default importance.
    return setNotification(context, resIdSmallIcon, title, text, intent, deleteIntent, new ChannelConfig(channelId, "for QuadeNiaSDK"));
  }

  public static boolean setNotification(Context context, final int resIdSmallIcon, String title, String text, Intent intent, PendingIntent deleteIntent, ChannelConfig channelConfig) {
    Logger.logDebug(TAG, String.format("setNotification(%d, %s, %s): start!!", resIdSmallIcon, title, text));
    Logger.logDebug(TAG, String.format("resIdSmallIcon: %d", resIdSmallIcon));
    // Zero or a negative id is rejected before anything is built, and false is returned.
    if (resIdSmallIcon <= 0) {
      return false;
    }

    Notification.Builder builder;
    if (BuildVersion.isLaterThanOreo() && channelConfig != null) {
      builder = builder(context, channelConfig);
    } else {
      builder = builder(context);
    }

    builder.setSmallIcon(resIdSmallIcon);
    if (intent != null) {
      // Request code 0 with FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent and
      // makes a new one; FLAG_IMMUTABLE stops its Intent from being changed when it is sent.
      builder.setContentIntent(PendingIntent.getActivity(
          context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    builder.setContentTitle(title);
    builder.setContentText(text);
    builder.setWhen(System.currentTimeMillis());
    builder.setTicker(title);
    if (deleteIntent != null) {
      builder.setDeleteIntent(deleteIntent);
    }


    if(BuildVersion.isLaterThanNougat()){
      // A result of 0 is treated as no such drawable, and then no large icon is set.
      int ic_launcher = FileUtils.getDrawableResourceId(context, "ic_launcher");
      if (ic_launcher != 0 ){
      Bitmap icon = BitmapFactory.decodeResource(context.getResources(), ic_launcher);
      builder.setLargeIcon(icon);
    }}

    if (BuildVersion.isLaterThanOreo() && channelConfig != null) {
      // Sets the same channel id the builder was created with, and again only on Oreo and later
      // with a ChannelConfig.
      setChannelId(builder, channelConfig.channelId);
    }

    if (BuildVersion.isLaterThanJellyBean()) {
      notify(context, resIdSmallIcon, builder);
    } else {
      notifyEarlierThanJellyBean(context, resIdSmallIcon, builder);
    }

    Logger.logDebug(TAG, String.format("setNotification(%s, %s, %s): end...",
        title, text,(intent != null) ? intent.toString() : "null"));

    return true;
  }
}
