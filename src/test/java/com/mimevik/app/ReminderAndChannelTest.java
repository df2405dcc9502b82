/*
 * Drives the push-message service through AppTestSupport.push and checks what each push type
 * starts. Reminder-alarm pushes run ReminderAlarmService with a foreground notification, a
 * synthesised tone and vibration, and they can be stopped per session. Channel-live pushes either
 * open MainActivity or post a full-screen notification. Other types are only logged. The tone
 * plays on its own thread, so tests poll ReminderToneGenerator's log lines rather than asserting
 * at once. The TestShadows shadows let AudioTrack writes succeed and allow full-screen intents,
 * and their static postingFailure is shared state that tearDown clears.
 */
package com.mimevik.app;

import static com.mimevik.app.AppTestSupport.app;
import static com.mimevik.app.AppTestSupport.launch;
import static com.mimevik.app.AppTestSupport.push;
import static com.mimevik.app.AppTestSupport.running;
import static com.mimevik.app.AppTestSupport.stopAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestShadows.StaticPcmAudioTrack.class, TestShadows.FullScreenAllowed.class})
public class ReminderAndChannelTest {
  private static final String CHANNEL = "superteem://s/team1/c/general?live=1";

  // Resets static and global state so that no test depends on the one before it.
  @After
  public void tearDown() {
    stopAll();
    ShadowSettings.setCanDrawOverlays(false);
    // The field is static, so a failure left set by one test would make notification posts in
    // later tests throw.
    TestShadows.FullScreenAllowed.postingFailure = null;
  }

  @Test
  public void reminderStartRingsWithNotificationToneVibrationAndWatchdog() throws Exception {
    push("type", "reminder_alarm_start", "sessionId", "S1", "url", "/task/42", "title", "Standup",
        "body", "Meeting", "soundId", "chime", "alarmVolume", "60");
    Notification notification = reminderNotification();
    assertEquals("Standup", notification.extras.getString(Notification.EXTRA_TITLE));
    // The big text is the body followed by a fixed hint about tapping and the two actions.
    assertEquals("Meeting Tap to open the task. Use Snooze or Dismiss below.",
        notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals("Task reminder", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
    // Action order matters, because dismissAndSnoozeStopTheSessionAndOpenTheApp fires index 0 as
    // Dismiss and index 1 as Snooze.
    assertEquals("Dismiss", notification.actions[0].title.toString());
    assertEquals("Snooze 10 min", notification.actions[1].title.toString());
    awaitTone("soundId=chime volume=0.6");
    assertTrue(vibrating());

    // Advances the main looper's clock by five minutes, so the watchdog's delayed stop runs
    // without any real wait.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    assertNull(running(ReminderAlarmService.class));
    assertFalse(vibrating());
  }

  @Test
  public void followDeviceModePlaysAtFullVolume() throws Exception {
    // In follow_device mode the alarmVolume of 20 is ignored and the tone plays at 1.0; with no
    // soundId, gentle-bells is used.
    push("type", "reminder_alarm_start", "sessionId", "S1", "alarmVolume", "20",
        "alarmVolumeMode", "follow_device");
    assertNotNull(running(ReminderAlarmService.class));
    awaitTone("soundId=gentle-bells volume=1.0");
  }

  @Test
  public void everySoundIdSynthesisesItsTone() throws Exception {
    // Each id is built directly at volume 0.5 and stopped before the next; because the awaited log
    // line ends with the id, a line from an earlier id never matches.
    for (String id : new String[] {
        "gentle-bells", "morning-harp", "soft-marimba", "lullaby", "chime", "beacon", "pulse"}) {
      ReminderToneGenerator tone = new ReminderToneGenerator(id, 0.5f);
      tone.start();
      awaitTone("soundId=" + id + " volume=0.5");
      tone.stop();
      assertFalse(tone.isPlaying());
    }
  }

  @Test
  public void aSecondReminderStartSilencesTheFirstTone() throws Exception {
    push("type", "reminder_alarm_start", "sessionId", "S1");
    // Reads the service's private generator before the second push, so the first tone can still be
    // checked afterwards.
    ReminderToneGenerator first =
        ReflectionHelpers.getField(running(ReminderAlarmService.class), "toneGenerator");
    push("type", "reminder_alarm_start", "sessionId", "S2", "soundId", "pulse");
    assertFalse(first.isPlaying());
    // Without alarmVolume the tone is logged at the default volume of 0.8.
    awaitTone("soundId=pulse volume=0.8");
  }

  @Test
  @SuppressWarnings("removal")
  public void aToneRestartedAtOnceKeepsItsNewTrack() throws Exception {
    ReminderToneGenerator tone = new ReminderToneGenerator("beacon", 0.5f);
    tone.start();
    awaitTone("soundId=beacon volume=0.5");
    // Holds the first playback thread before stop and start replace it.
    Thread old = ReflectionHelpers.getField(tone, "playbackThread");
    while (old.getState() != Thread.State.TIMED_WAITING) Thread.sleep(1);
    old.suspend(); // the old playback thread winds down only after the new one has its track
    tone.stop();
    tone.start();
    // Waits up to 300 × 10 ms, about 3 s, for the new thread to create its track.
    for (int i = 0; i < 300 && ReflectionHelpers.getField(tone, "audioTrack") == null; i++) {
      Thread.sleep(10);
    }
    old.resume();
    // Lets the old thread finish winding down; the assertion then shows that this did not clear
    // the new thread's track.
    old.join(3000);
    assertNotNull(ReflectionHelpers.getField(tone, "audioTrack"));
    tone.stop();
  }

  @Test
  public void reminderStartNeedsASessionIdAndAHiddenApp() {
    // A blank sessionId starts nothing.
    push("type", "reminder_alarm_start", "sessionId", " ");
    assertNull(running(ReminderAlarmService.class));

    // A launched activity makes the app visible, and a reminder push while it is visible starts no
    // service either.
    ActivityController<MainActivity> visible = launch();
    push("type", "reminder_alarm_start", "sessionId", "S1");
    assertNull(running(ReminderAlarmService.class));
    visible.pause().stop().destroy();
  }

  @Test
  public void reminderStopPushStopsItsOwnSessionOnly() {
    push("type", "reminder_alarm_start", "sessionId", "S1");
    // A stop naming another session leaves S1 ringing.
    push("type", "reminder_alarm_stop", "sessionId", "S2");
    assertNotNull(running(ReminderAlarmService.class));
    assertTrue(vibrating());

    push("type", "reminder_alarm_stop", "sessionId", "S1");
    assertNull(running(ReminderAlarmService.class));
    assertFalse(vibrating());
  }

  @Test
  public void reminderStopBeforeTheServiceIsUpAppliesToThatSessionOnly() {
    push("type", "reminder_alarm_stop", "sessionId", "S1");
    // A stop that came before any start is remembered, so this later start of S1 does nothing.
    push("type", "reminder_alarm_start", "sessionId", "S1");
    assertNull(running(ReminderAlarmService.class));

    push("type", "reminder_alarm_stop", "sessionId", "S1");
    // The remembered stop belongs to S1 only, so S2 still starts.
    push("type", "reminder_alarm_start", "sessionId", "S2");
    assertNotNull(running(ReminderAlarmService.class));
  }

  @Test
  public void dismissAndSnoozeStopTheSessionAndOpenTheApp() throws Exception {
    push("type", "reminder_alarm_start", "sessionId", "S1", "url", "/task/42?tab=notes");
    reminderNotification().actions[0].actionIntent.send();
    assertNull(running(ReminderAlarmService.class));
    // The task path keeps its own query, and the reminder parameters are joined after it with "&".
    assertEquals("mimevik://app/task/42?tab=notes&reminderAction=dismiss&reminderSessionId=S1",
        shadowOf(app()).getNextStartedActivity().getDataString());

    push("type", "reminder_alarm_start", "sessionId", "S2", "url", "task/7");
    reminderNotification().actions[1].actionIntent.send();
    assertNull(running(ReminderAlarmService.class));
    assertEquals("mimevik://app/planning?reminderAction=snooze&reminderSessionId=S2",
        shadowOf(app()).getNextStartedActivity().getDataString());
  }

  @Test
  public void channelLiveOpensTheChannelWhenOverlaysAreAllowed() {
    // With overlays allowed, the channel opens directly and no notification is posted.
    ShadowSettings.setCanDrawOverlays(true);
    push("type", "channel_live", "deepLink", CHANNEL);
    Intent opened = shadowOf(app()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals(CHANNEL, opened.getDataString());
    assertTrue(notifications().getAllNotifications().isEmpty());
  }

  @Test
  public void channelLivePostsAFullScreenNotificationWithoutOverlays() {
    // Overlay permission is off by default here, so a full-screen notification with id 41007 is
    // posted instead.
    push("type", "channel_live", "deepLink", CHANNEL, "title", "Live now");
    assertNull(shadowOf(app()).getNextStartedActivity());
    Notification notification = notifications().getNotification(41007);
    assertEquals("Live now", notification.extras.getString(Notification.EXTRA_TITLE));
    // The full-screen PendingIntent wraps an intent carrying the unchanged deep link.
    assertEquals(CHANNEL, shadowOf(notification.fullScreenIntent).getSavedIntent().getDataString());
  }

  @Test
  public void channelLiveIgnoresABadLinkAndAVisibleApp() {
    ShadowSettings.setCanDrawOverlays(true);
    push("type", "channel_live", "deepLink", "superteem://s/team1");
    assertNull(shadowOf(app()).getNextStartedActivity());

    ActivityController<MainActivity> visible = launch();
    // Drops the activity start recorded by launch, so only starts caused by the push are checked.
    shadowOf(app()).clearNextStartedActivities();
    push("type", "channel_live", "deepLink", CHANNEL);
    assertNull(shadowOf(app()).getNextStartedActivity());
    assertTrue(notifications().getAllNotifications().isEmpty());
    visible.pause().stop().destroy();
  }

  @Test
  public void otherPushTypesAreOnlyLogged() {
    push("type", "chat_message");
    assertNull(shadowOf(app()).getNextStartedService());
    assertNull(shadowOf(app()).getNextStartedActivity());
    assertTrue(notifications().getAllNotifications().isEmpty());
    assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").stream()
        .anyMatch(log -> log.msg.equals("Regular push received: chat_message")));
  }

  @Test
  public void aFailingHandlerDoesNotEscapeTheMessageService() {
    // The shadow's notify throws this exception; the test passes only if push returns normally and
    // the error is logged.
    TestShadows.FullScreenAllowed.postingFailure = new IllegalArgumentException("Invalid notification");
    push("type", "channel_live", "deepLink", CHANNEL);
    assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").stream()
        .anyMatch(log -> log.msg.equals("Error handling message")));
  }

  private static Notification reminderNotification() {
    return shadowOf(running(ReminderAlarmService.class)).getLastForegroundNotification();
  }

  private static org.robolectric.shadows.ShadowNotificationManager notifications() {
    return shadowOf(app().getSystemService(NotificationManager.class));
  }

  private static boolean vibrating() {
    return shadowOf(app().getSystemService(Vibrator.class)).isVibrating();
  }

  /** The tone plays on its own thread; its start is logged with the sound id and volume. */
  private static void awaitTone(String expected) throws InterruptedException {
    // Polls up to 300 times at 10 ms, about 3 s, before failing.
    for (int i = 0; i < 300; i++) {
      if (ShadowLog.getLogsForTag("ReminderToneGenerator").stream()
          .anyMatch(log -> log.msg.endsWith("started: " + expected))) {
        return;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("No tone " + expected);
  }
}
