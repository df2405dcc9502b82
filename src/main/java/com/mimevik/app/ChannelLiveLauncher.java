/*
 * Launches a live Channel from a push's data map. Only a deep link matching the Channel-link
 * pattern is accepted, and nothing happens while MainActivity reports the app visible. Otherwise
 * one MainActivity intent is built. It is started directly when overlay permission is granted. If
 * permission is missing or the start throws, the same intent is wrapped in a PendingIntent and
 * posted as a high-priority notification, also used as its full-screen intent where allowed. The
 * notification channel is created on first use.
 */
package com.mimevik.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Map;

/**
 * Opens a live Channel from a channel_live push, directly when possible and
 * otherwise through a high-importance full-screen notification.
 */
public final class ChannelLiveLauncher {
  private static final String TAG = "ChannelLiveLauncher";
  private static final String CHANNEL_ID = "channel_live";
  /**
   * Used as both the notification id and the PendingIntent request code, so a newer push replaces
   * the earlier notification and its pending intent.
   */
  private static final int NOTIFICATION_ID = 41007;
  private static final String LINK_PATTERN =
      "^superteem://s/[^/?#]+/c/[^/?#]+(\\?live=1)?$";

  private ChannelLiveLauncher() {}

  /**
   * A null link returns false instead of throwing, so a push without a "deepLink" entry is simply
   * rejected.
   */
  static boolean isChannelLiveLink(String deepLink) {
    if (deepLink == null) return false;
    return deepLink.matches(LINK_PATTERN);
  }

  public static void handle(Context context, Map<String, String> data) {
    String deepLink = data.get("deepLink");
    if (!isChannelLiveLink(deepLink)) {
      Log.w(TAG, "Ignoring channel_live without a Channel link");
      return;
    }
    if (MainActivity.isAppVisible()) {
      Log.i(TAG, "App visible; the web layer joins the live Channel");
      return;
    }

    // The link travels both as the intent data and as the "deepLinkUrl" extra. NEW_TASK is needed
    // to start an activity from a non-activity context, and CLEAR_TOP with SINGLE_TOP makes a
    // running MainActivity receive the intent through onNewIntent instead of creating a second
    // copy.
    Intent launch = new Intent(context, MainActivity.class);
    launch.setAction(Intent.ACTION_VIEW);
    launch.setData(Uri.parse(deepLink));
    launch.putExtra("type", "channel_live");
    launch.putExtra("deepLinkUrl", deepLink);
    launch.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // Open the Channel directly when overlay permission allows a background
    // start; otherwise fall back to a full-screen notification.
    if (Settings.canDrawOverlays(context)) {
      // A failed direct start is only logged and falls through to the notification path below.
      try {
        context.startActivity(launch);
        Log.i(TAG, "Opened the live Channel directly");
        return;
      } catch (Exception error) {
        Log.w(TAG, "Direct launch failed; using a full-screen notification", error);
      }
    }

    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Without a notification manager the push is dropped silently.
    if (manager == null) return;

    // The channel is created only when absent, so name, importance, sound and vibration set here
    // apply only on first creation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && manager.getNotificationChannel(CHANNEL_ID) == null) {
      NotificationChannel channel =
          new NotificationChannel(
              CHANNEL_ID,
              "Live Channels",
              NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("Opens a Channel you join automatically when it goes live");
      channel.setSound(null, null);
      channel.enableVibration(false);
      manager.createNotificationChannel(channel);
    }

    // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with the same request
    // code, and FLAG_IMMUTABLE stops other apps from altering the wrapped intent.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pending =
        PendingIntent.getActivity(context, NOTIFICATION_ID, launch, flags);
    String title = data.get("title");
    String body = data.get("body");
    // Missing title or body falls back to fixed text. The notification cancels itself on tap and
    // times out after 300000 ms, which is five minutes.
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title != null ? title : "A Channel is live")
            .setContentText(body != null ? body : "Joining on this device")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setTimeoutAfter(300_000);

    // Before Android 14 full-screen intents are assumed allowed. From Android 14 the manager is
    // asked, and a refusal leaves a plain heads-up notification.
    boolean fullScreenAllowed =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            || manager.canUseFullScreenIntent();
    if (fullScreenAllowed) {
      builder.setFullScreenIntent(pending, true);
    }

    // notify can throw SecurityException when posting is not permitted. That case is only logged.
    try {
      manager.notify(NOTIFICATION_ID, builder.build());
      Log.i(TAG, "Posted live Channel notification fullScreen=" + fullScreenAllowed);
    } catch (SecurityException error) {
      Log.w(TAG, "Notifications not allowed", error);
    }
  }
}
