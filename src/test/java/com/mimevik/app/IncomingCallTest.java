/*
 * Robolectric tests that drive the call flow end to end through FCM data pushes, notification
 * actions, the full-screen call screen, Telecom connection callbacks and Capacitor bridge calls.
 * setUp registers media for the default ringtone, raises the ring volume and records the last
 * MediaPlayer created, so ringing can be observed. vibrating() requires the ringtone and the
 * vibrator to agree. Services run only when push or running pumps them. tearDown pauses and
 * destroys MainActivity before destroying services, so neither its static visibility flag nor
 * service state reaches the next test.
 */
package com.mimevik.app;

import static com.mimevik.app.AppTestSupport.app;
import static com.mimevik.app.AppTestSupport.call;
import static com.mimevik.app.AppTestSupport.idle;
import static com.mimevik.app.AppTestSupport.launch;
import static com.mimevik.app.AppTestSupport.push;
import static com.mimevik.app.AppTestSupport.running;
import static com.mimevik.app.AppTestSupport.stopAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
  /**
   * The links the pushes are expected to build for contact C1 and for group G1 in room R1;
   * assertions compare against them verbatim.
   */
  private static final String CONTACT_LINK = "mimevik://contact/c/C1?autostart=1&contactId=C1";
  private static final String GROUP_LINK = "mimevik://group/g/G1?autostart=1&roomId=R1";

  private ShadowTelecomManager telecom;
  private ActivityController<MainActivity> app;
  /**
   * Static so the create listener can assign it; it holds the most recently created player, which
   * is the ringtone's.
   */
  private static MediaPlayer ringtonePlayer;

  @Before
  public void setUp() {
    telecom = shadowOf(app().getSystemService(TelecomManager.class));
    // Without registered media, the shadow player has nothing to play for the default ringtone
    // URI.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_RINGTONE_URI),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtonePlayer = player);
  }

  @After
  public void tearDown() {
    if (app != null) {
      // bridgeStartsDismissesAndStopsTheCall has already paused the activity, so pause only when
      // it is still resumed.
      if (MainActivity.isAppVisible()) app.pause();
      app.stop().destroy();
    }
    stopAll();
  }

  @Test
  public void incomingCallPushRingsWithNotificationAndTelecom() throws Exception {
    // groupId with roomId produces GROUP_LINK, which is why the title and the Telecom display name
    // are the group variants.
    push("type", "incoming_call", "groupId", "G1", "roomId", "R1");
    CallForegroundService service = running(CallForegroundService.class);
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Incoming group call", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(Notification.CATEGORY_CALL, notification.category);
    assertEquals("Answer", notification.actions[0].title.toString());
    assertEquals("Decline", notification.actions[1].title.toString());
    Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
    assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
    assertEquals(GROUP_LINK, screen.getStringExtra("deepLinkUrl"));
    assertTrue(vibrating());

    // The shadow holds each incoming call until it is allowed, which creates the Connection whose
    // state the tests follow.
    Connection connection = telecom.allowIncomingCall(telecom.getOnlyIncomingCall());
    assertEquals(Connection.STATE_RINGING, connection.getState());
    assertEquals("Incoming group call", connection.getCallerDisplayName());
  }

  @Test
  public void answerFromTheNotificationEntersTheCallAndOpensTheApp() throws Exception {
    Connection connection = ringContact();
    // Sending the action's PendingIntent stands in for tapping Answer.
    notification().actions[0].actionIntent.send();
    assertInCall(connection);
    // Answering opens MainActivity with the call link plus "&answer=1".
    assertEquals(CONTACT_LINK + "&answer=1", shadowOf(app()).getNextStartedActivity().getDataString());
  }

  @Test
  public void answerFromTheCallScreenEntersTheCallAndOpensTheApp() {
    Connection connection = ringContact();
    IncomingCallActivity screen = callScreen();
    screen.findViewById(R.id.answerButton).performClick();
    assertTrue(screen.isFinishing());
    assertInCall(connection);
    Intent opened = shadowOf(app()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals(CONTACT_LINK + "&answer=1", opened.getDataString());
  }

  @Test
  public void answerFromTelecomEntersTheCallAndOpensTheApp() {
    Connection connection = ringContact();
    connection.onAnswer();
    assertInCall(connection);
    Intent opened = shadowOf(app()).getNextStartedActivity();
    // The Telecom answer path is checked through the deepLinkUrl extra rather than the intent
    // data.
    assertEquals(CONTACT_LINK + "&answer=1", opened.getStringExtra("deepLinkUrl"));
  }

  @Test
  public void enterInCallFromTheWebLayerPlacesTheCallWithTelecom() throws Exception {
    app = launch();
    call(app.get(), "CallServiceBridge", "enterInCall", "{\"deepLinkUrl\":\"" + CONTACT_LINK + "\"}");
    assertNotNull(running(CallForegroundService.class));
    // enterInCall reports an outgoing call, which only produces a Connection once allowed.
    Connection connection = telecom.allowOutgoingCall(telecom.getOnlyOutgoingCall());
    assertInCall(connection);
  }

  @Test
  public void declineFromTheNotificationStopsTheCallAndOpensTheDeclineLink() throws Exception {
    Connection connection = ringContact();
    notification().actions[1].actionIntent.send();
    assertStopped(connection);
    // Declining opens the call link with "&decline=1" appended.
    assertEquals(CONTACT_LINK + "&decline=1", shadowOf(app()).getNextStartedActivity().getDataString());
  }

  @Test
  public void declineFromTheCallScreenStopsTheCall() {
    Connection connection = ringContact();
    IncomingCallActivity screen = callScreen();
    screen.findViewById(R.id.declineButton).performClick();
    assertTrue(screen.isFinishing());
    assertStopped(connection);
    assertEquals(CONTACT_LINK + "&decline=1", shadowOf(app()).getNextStartedActivity().getDataString());
  }

  @Test
  public void hangupPushStopsItsOwnCallOnly() {
    Connection connection = ringContact();
    // A hangup for C2 does not match the ringing C1 link, so ringing and the service continue.
    push("type", "hangup", "contactId", "C2");
    assertTrue(vibrating());
    assertNotNull(running(CallForegroundService.class));

    IncomingCallActivity screen = callScreen();
    // The matching hangup stops the service, whose dismiss broadcast closes the open call screen.
    push("type", "hangup", "contactId", "C1");
    assertTrue(screen.isFinishing());
    assertStopped(connection);
  }

  @Test
  public void stopBeforeTheServiceIsUpAppliesToThatCallOnly() {
    // The C1 stop is parked while the service is down. The C2 start does not match it and rings,
    // and that start discards the parked stop.
    push("type", "call_answered", "contactId", "C1");
    push("type", "incoming_call", "contactId", "C2");
    assertNotNull(running(CallForegroundService.class));
    push("type", "hangup", "contactId", "C2");
    assertNull(running(CallForegroundService.class));

    // This time the parked C1 stop matches the C1 start, so the service tears down before ringing
    // or reporting to Telecom. The single incoming call counted is the earlier C2 one.
    push("type", "hangup", "contactId", "C1");
    push("type", "incoming_call", "contactId", "C1");
    assertNull(running(CallForegroundService.class));
    assertFalse(vibrating());
    assertEquals(1, telecom.getAllIncomingCalls().size());
  }

  @Test
  public void telecomRejectAndDisconnectStopTheCall() {
    Connection rejected = ringContact();
    rejected.onReject();
    assertStopped(rejected);

    // getLastIncomingCall, because the rejected call is still among the calls the shadow has seen.
    push("type", "incoming_call", "contactId", "C1");
    Connection disconnected = telecom.allowIncomingCall(telecom.getLastIncomingCall());
    disconnected.onDisconnect();
    assertStopped(disconnected);
  }

  @Test
  public void aSecondCallRingsInPlaceOfTheFirstAndOutlivesItsEnd() throws Exception {
    Connection first = ringContact();
    // The first call's player is captured before the second ring creates a new one.
    MediaPlayer firstRing = ringtonePlayer;
    push("type", "incoming_call", "contactId", "C2");
    assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(firstRing).getState());
    Connection second = telecom.allowIncomingCall(telecom.getLastIncomingCall());

    // Rejecting the first Connection must leave the second call ringing, and Answer then acts on
    // the second call's link.
    first.onReject();
    assertTrue(vibrating());
    notification().actions[0].actionIntent.send();
    assertInCall(second);
  }

  @Test
  public void bridgeStartsDismissesAndStopsTheCall() throws Exception {
    app = launch();
    // Paused so that MainActivity is not visible; the last test shows that nothing rings while it
    // is.
    app.pause();
    String link = "{\"deepLinkUrl\":\"" + CONTACT_LINK + "\"}";
    call(app.get(), "CallServiceBridge", "startCallService", link);
    CallForegroundService service = running(CallForegroundService.class);
    assertTrue(vibrating());

    // Dismiss keeps the service running but silences it and leaves the foreground.
    call(app.get(), "CallServiceBridge", "dismissCallNotification", link);
    assertNotNull(running(CallForegroundService.class));
    assertFalse(vibrating());
    assertTrue(shadowOf(service).isForegroundStopped());

    call(app.get(), "CallServiceBridge", "stopCallService", link);
    assertNull(running(CallForegroundService.class));
  }

  @Test
  public void debugPluginSimulatesAndStopsACall() throws Exception {
    app = launch();
    call(app.get(), "DebugPlugin", "simulateIncomingCall", "{}");
    CallForegroundService service = running(CallForegroundService.class);
    // The simulated call uses a fixed TEST123 contact link.
    assertEquals("mimevik://contact/c/TEST123?autostart=1&contactId=TEST123",
        shadowOf(notification().fullScreenIntent).getSavedIntent().getStringExtra("deepLinkUrl"));
    assertNotNull(service);

    call(app.get(), "DebugPlugin", "stopIncomingCall", "{}");
    assertNull(running(CallForegroundService.class));
  }

  @Test
  public void nothingRingsWhileTheAppIsVisibleOrWithoutIdentifiers() throws Exception {
    // A roomId with no contact or group id starts no service.
    push("type", "incoming_call", "roomId", "R1");
    assertNull(running(CallForegroundService.class));

    app = launch();
    // While MainActivity is resumed, neither a push nor the bridge starts the service or adds a
    // Telecom call.
    push("type", "incoming_call", "contactId", "C1");
    call(app.get(), "CallServiceBridge", "startCallService", "{\"deepLinkUrl\":\"" + CONTACT_LINK + "\"}");
    assertNull(running(CallForegroundService.class));
    assertTrue(telecom.getAllIncomingCalls().isEmpty());
  }

  private Connection ringContact() {
    push("type", "incoming_call", "contactId", "C1");
    assertNotNull(running(CallForegroundService.class));
    return telecom.allowIncomingCall(telecom.getOnlyIncomingCall());
  }

  private Notification notification() {
    return shadowOf(running(CallForegroundService.class)).getLastForegroundNotification();
  }

  private IncomingCallActivity callScreen() {
    // The call screen is built from the notification's own full-screen intent, as the system would
    // launch it.
    Intent intent = shadowOf(notification().fullScreenIntent).getSavedIntent();
    return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
  }

  /** The call rings and vibrates. */
  private static boolean vibrating() {
    boolean ringing = ringtonePlayer != null
        && shadowOf(ringtonePlayer).getState() == ShadowMediaPlayer.State.STARTED;
    boolean vibrating = shadowOf(app().getSystemService(Vibrator.class)).isVibrating();
    // Ringing and vibration must start and stop together; a mismatch fails the test here.
    assertEquals(vibrating, ringing);
    return vibrating;
  }

  private void assertInCall(Connection connection) {
    assertEquals("Call in progress", notification().extras.getString(Notification.EXTRA_TEXT));
    assertFalse(vibrating());
    // Connection state changes are posted to the main looper, so it is drained before the state is
    // read.
    idle();
    assertEquals(Connection.STATE_ACTIVE, connection.getState());
  }

  private void assertStopped(Connection connection) {
    assertNull(running(CallForegroundService.class));
    assertFalse(CallForegroundService.isAlive());
    assertFalse(vibrating());
    idle();
    assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
    // A stopped call must leave no notification behind.
    assertTrue(shadowOf(app().getSystemService(android.app.NotificationManager.class))
        .getAllNotifications().isEmpty());
  }
}
