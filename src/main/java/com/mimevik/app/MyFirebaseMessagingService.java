/*
 * Routes each incoming FCM message by its "type" data field. "incoming_call" starts
 * CallForegroundService. "hangup" and "call_answered" stop it and broadcast a dismiss to
 * IncomingCallActivity. The two reminder types start or stop ReminderAlarmService, "channel_live"
 * goes to ChannelLiveLauncher, and anything else is only logged. Calls are identified by the deep
 * link CallDeepLinkBuilder builds from the message data, and reminders by "sessionId". Both start
 * paths do nothing while MainActivity reports the app visible, while stop paths run regardless.
 */
package com.mimevik.app;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
  private static final String TAG = "MyFirebaseMsgService";

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);

    Log.i(TAG, "=== FCM Message Received ===");
    Log.i(TAG, "From: " + remoteMessage.getFrom());
    if (remoteMessage.getData() != null) {
      Log.i(TAG, "Data keys: " + remoteMessage.getData().keySet());
    }

    try {
      Map<String, String> data = remoteMessage.getData();
      // A message without "type" yields null, which matches no branch and is only logged.
      String type = data.get("type");

      // Comparing from the constant side keeps a null type from throwing.
      if ("incoming_call".equals(type)) {
        Log.i(TAG, "Processing incoming_call...");
        handleIncomingCall(data);
      } else if ("hangup".equals(type) || "call_answered".equals(type)) {
        Log.i(TAG, "Processing " + type + "...");
        handleHangup(data);
      } else if ("reminder_alarm_start".equals(type)) {
        Log.i(TAG, "Processing reminder_alarm_start...");
        handleReminderAlarmStart(data);
      } else if ("reminder_alarm_stop".equals(type)) {
        Log.i(TAG, "Processing reminder_alarm_stop...");
        handleReminderAlarmStop(data);
      } else if ("channel_live".equals(type)) {
        Log.i(TAG, "Processing channel_live...");
        ChannelLiveLauncher.handle(this, data);
      } else {
        Log.d(TAG, "Regular push received: " + type);
      }
    } catch (Exception e) {
      Log.e(TAG, "Error handling message", e);
    }
  }

  /**
   * Handle hangup/call_answered: stop CallForegroundService directly and
   * broadcast a dismiss to the incoming call UI.
   */
  private void handleHangup(Map<String, String> data) {
    // The link is rebuilt from the hangup's own fields. When it is null, requestStop still runs
    // with null and the dismiss carries no link extra.
    String expectedDeepLink = CallDeepLinkBuilder.buildCallDeepLink(data);
    Log.i(TAG, "handleHangup: stopping CallForegroundService");
    CallForegroundService.requestStop(this, "fcm.hangup", expectedDeepLink);
    Intent dismiss = new Intent(IncomingCallActivity.ACTION_DISMISS);
    // Restricting the broadcast to this package lets it reach IncomingCallActivity's not-exported
    // receiver.
    dismiss.setPackage(getPackageName());
    if (expectedDeepLink != null) {
      dismiss.putExtra("deepLinkUrl", expectedDeepLink);
    }
    sendBroadcast(dismiss);
  }

  private void handleIncomingCall(Map<String, String> data) {
    String roomId = data.get("roomId");
    String contactId = data.get("contactId");
    String contactShortCode = data.get("contactShortCode");
    String groupId = data.get("groupId");
    String groupShortCode = data.get("groupShortCode");

    Log.i(
      TAG,
      "handleIncomingCall: roomId=" + roomId
      + ", contactId=" + contactId
      + ", contactShortCode=" + contactShortCode
      + ", groupId=" + groupId
      + ", groupShortCode=" + groupShortCode
    );

    String callDeepLink = CallDeepLinkBuilder.buildCallDeepLink(data);
    // Data that builds no link, null or empty, starts nothing.
    if (callDeepLink == null || callDeepLink.isEmpty()) {
      Log.w(TAG, "handleIncomingCall: missing room/contact identifiers");
      return;
    }

    boolean appVisible = MainActivity.isAppVisible();
    Log.i(TAG, "[IncomingCall] handleIncomingCall appVisible="
      + appVisible
      + " deepLink="
      + callDeepLink);
    // While the app is visible, no service or native call UI is started for the call.
    if (appVisible) {
      Log.i(
        TAG,
        "[IncomingCall] App already visible; suppressing native call foreground service"
      );
      return;
    }

    Log.i(TAG, "Starting CallForegroundService with deep link: " + callDeepLink);
    // The link is the only data passed to the service. On Android O and later, a service started
    // with startForegroundService must call startForeground shortly afterwards, as Android
    // requires.
    Intent serviceIntent = new Intent(this, CallForegroundService.class);
    serviceIntent.putExtra("deepLinkUrl", callDeepLink);

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(serviceIntent);
        Log.i(TAG, "startForegroundService called");
      } else {
        startService(serviceIntent);
        Log.i(TAG, "startService called");
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to start CallForegroundService", e);
    }
  }

  private void handleReminderAlarmStop(Map<String, String> data) {
    String sessionId = data.get("sessionId");
    // A blank or whitespace-only sessionId is rejected, since the stop is addressed by it.
    if (sessionId == null || sessionId.trim().isEmpty()) {
      Log.w(TAG, "Reminder stop missing sessionId");
      return;
    }

    // Unlike the start path, the stop is sent whether or not the app is visible.
    ReminderAlarmService.requestStop(this, "fcm.reminder_stop", sessionId);
  }

  private void handleReminderAlarmStart(Map<String, String> data) {
    String sessionId = data.get("sessionId");
    String url = data.get("url");
    String title = data.get("title");
    String body = data.get("body");
    String soundId = data.get("soundId");
    String alarmVolume = data.get("alarmVolume");
    String alarmVolumeMode = data.get("alarmVolumeMode");

    // Only sessionId is validated; the other fields may be null and are passed on as null extras.
    if (sessionId == null || sessionId.trim().isEmpty()) {
      Log.w(TAG, "Reminder alarm start missing sessionId");
      return;
    }

    boolean appVisible = MainActivity.isAppVisible();
    Log.i(TAG, "[ReminderAlarm] handleReminderAlarmStart appVisible="
      + appVisible
      + " sessionId="
      + sessionId);
    if (appVisible) {
      Log.i(
        TAG,
        "[ReminderAlarm] App already visible; suppressing native reminder alarm service"
      );
      return;
    }

    // Every push field is copied unparsed under a "reminder" key, including the volume values as
    // strings.
    Intent serviceIntent = new Intent(this, ReminderAlarmService.class);
    serviceIntent.putExtra("reminderSessionId", sessionId);
    serviceIntent.putExtra("reminderUrlPath", url);
    serviceIntent.putExtra("reminderTitle", title);
    serviceIntent.putExtra("reminderBody", body);
    serviceIntent.putExtra("reminderSoundId", soundId);
    serviceIntent.putExtra("reminderAlarmVolume", alarmVolume);
    serviceIntent.putExtra("reminderAlarmVolumeMode", alarmVolumeMode);

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(serviceIntent);
        Log.i(TAG, "Started ReminderAlarmService via startForegroundService");
      } else {
        startService(serviceIntent);
        Log.i(TAG, "Started ReminderAlarmService via startService");
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to start ReminderAlarmService", e);
    }
  }

}
