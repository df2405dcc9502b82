/*
 * Runs the alerts for one call as a started service. The static request methods turn stops,
 * dismissals and in-call moves into intents for onStartCommand, or park a stop in static pending
 * fields when resolve(sAlive) says no instance can take it. onStartCommand checks each command
 * against the call link held in activeDeepLink and enters the foreground with either the ringing
 * or the in-call notification. For a ringing start it then plays the ringtone, vibrates and
 * reports an incoming call to MimevikConnectionService; for an in-call start it silences both and
 * reports an outgoing call. sAlive turns true only after the foreground start succeeds, and back
 * to false in onDestroy.
 */
package com.mimevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.telecom.DisconnectCause;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service that rings and vibrates for one incoming call until it is answered, declined
 * or stopped, then keeps an ongoing notification while the call is in progress.
 */
public class CallForegroundService extends Service {

    private static final String TAG = "CallForegroundService";
    /**
     * ensureNotificationChannel creates the channel only when none exists under this id, so the
     * silent settings it applies are fixed the first time it runs.
     */
    private static final String CHANNEL_ID = "incoming_calls_v1";
    /**
     * The ringing and in-call notifications share this id, so entering the call replaces the
     * ringing notification, and one cancel in stopCallAndSelf removes whichever is showing.
     */
    private static final int NOTIFICATION_ID = 2003;

    public static final String ACTION_STOP = "com.mimevik.app.ACTION_CALL_STOP";
    public static final String ACTION_ENTER_IN_CALL = "com.mimevik.app.ACTION_CALL_ENTER_IN_CALL";
    public static final String ACTION_DISMISS = "com.mimevik.app.ACTION_CALL_DISMISS";
    /**
     * EXTRA_DEEP_LINK carries the call that a start is for; EXTRA_EXPECTED_DEEP_LINK carries the
     * call that a stop or dismiss is limited to.
     */
    public static final String EXTRA_DEEP_LINK = "deepLinkUrl";
    public static final String EXTRA_EXPECTED_DEEP_LINK = "expectedDeepLinkUrl";

    /**
     * Read as a waveform: wait 0 ms, vibrate 1000 ms, pause 1000 ms, and then loop from index 0,
     * which gives one second on and one second off.
     */
    private static final long[] VIBRATION_PATTERN = new long[]{0, 1000, 1000};

    /**
     * sAlive tells the request methods whether a running service can take an intent; the pending
     * fields hold a stop that must wait for the next start.
     */
    private static volatile boolean sAlive = false;
    /**
     * Written only by requestStop and read and cleared by the next start that is neither a stop
     * nor a dismiss, so a parked stop reaches at most one start.
     */
    private static volatile boolean sPendingStop = false;
    private static volatile String sPendingStopSource = null;
    private static volatile String sPendingExpectedDeepLink = null;

    /**
     * ringtone and vibrator are non-null only while alerting; silence sets both back to null, so
     * calling it again does nothing.
     */
    private Ringtone ringtone;
    private Vibrator vibrator;
    /**
     * The link of the call this instance handles, used both for command matching and for the link
     * carried by every notification PendingIntent.
     */
    private String activeDeepLink;

    /**
     * True from a successful foreground start until onDestroy.
     */
    public static boolean isAlive() {
        return sAlive;
    }

    /**
     * Stops the call from outside. A non-blank expectedDeepLink limits the stop to that call; a
     * null or blank one stops whatever is ringing.
     */
    public static void requestStop(Context context, String source, String expectedDeepLink) {
        // When resolve returns MARK_PENDING, the stop is parked and later applied only to a start
        // for the same call. For example, a hangup for C1 that arrives while the service is down
        // makes the next incoming C1 start end at once.
        if (ForegroundServiceStopDispatch.resolve(sAlive)
                == ForegroundServiceStopDispatch.Action.MARK_PENDING) {
            // A second parked stop overwrites the first, so only the latest one survives.
            sPendingStop = true;
            sPendingStopSource = source;
            sPendingExpectedDeepLink = expectedDeepLink;
            Log.i(TAG, "Service not alive; marking pending call stop from source=" + source);
            return;
        }
        // A plain startService is enough here because the stop branch of onStartCommand returns
        // before any startForeground call.
        context.startService(commandIntent(context, ACTION_STOP, source, EXTRA_EXPECTED_DEEP_LINK, expectedDeepLink));
    }

    /** Moves the call into the in-call state, starting the service if it is not running. */
    public static void requestEnterInCall(Context context, String source, String deepLinkUrl) {
        // startForegroundService is safe even when the service is down, because the in-call path
        // calls startForegroundWithFallbacks before it does anything else.
        ContextCompat.startForegroundService(
                context, commandIntent(context, ACTION_ENTER_IN_CALL, source, EXTRA_DEEP_LINK, deepLinkUrl));
    }

    /** Removes the ringing notification, the ringing and the call screen of a running service. */
    public static void requestDismiss(Context context, String source, String deepLinkUrl) {
        // Unlike requestStop, a dismiss for a service that is not running is dropped rather than
        // parked.
        if (!sAlive) {
            Log.i(TAG, "Service not alive; nothing to dismiss for source=" + source);
            return;
        }
        context.startService(commandIntent(context, ACTION_DISMISS, source, EXTRA_EXPECTED_DEEP_LINK, deepLinkUrl));
    }

    /**
     * Starts put the link under EXTRA_DEEP_LINK and stops under EXTRA_EXPECTED_DEEP_LINK. A null
     * link becomes a null extra, which a stop reads as naming no call.
     */
    private static Intent commandIntent(Context context, String action, String source, String linkKey, String link) {
        Intent intent = new Intent(context, CallForegroundService.class);
        intent.setAction(action);
        intent.putExtra("commandSource", source);
        intent.putExtra(linkKey, link);
        return intent;
    }

    public static String callNotificationTitle(String deepLinkUrl) {
        return CallDeepLinkBuilder.isGroupDeepLink(deepLinkUrl) ? "Incoming group call" : "Incoming call";
    }

    /** The MainActivity intent for the call's link, with answer=1 when answering. */
    public static Intent createLaunchIntent(Context context, String deepLinkUrl, boolean answer) {
        // With answer set, the tests show a contact link L becoming L + "&answer=1"; without it,
        // the link is used unchanged.
        String link = answer
                ? CallDeepLinkBuilder.appendQueryParameter(deepLinkUrl, "answer", "1")
                : deepLinkUrl;
        Intent intent = new Intent(context, MainActivity.class);
        // Without a link, the intent only launches MainActivity with no data, but the extras below
        // are still attached.
        if (link != null && !link.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
        }
        // NEW_TASK is needed when starting from a non-activity context. SINGLE_TOP with CLEAR_TOP
        // reuses an existing MainActivity and hands it the link instead of stacking another
        // instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "incoming_call");
        // The link also travels as an extra; the Telecom answer path in the tests reads it from
        // there instead of from the data.
        intent.putExtra("deepLinkUrl", link);
        return intent;
    }

    /**
     * Runs on every non-stop start whether or not the parked stop was applied, so a parked stop
     * for another call is discarded at the next start.
     */
    private static void clearPendingStop() {
        sPendingStop = false;
        sPendingStopSource = null;
        sPendingExpectedDeepLink = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "=== CallForegroundService onCreate ===");
        try {
            // Registered on each create so the account exists before addIncomingCall or
            // addOutgoingCall; a failure is only logged and the service keeps running.
            MimevikPhoneAccount.register(this);
        } catch (Exception e) {
            Log.w(TAG, "Failed to register the Telecom phone account", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action and no link, so it takes the ringing path with no
        // link.
        String action = intent != null ? intent.getAction() : null;
        String source = intent != null ? intent.getStringExtra("commandSource") : null;

        if (ACTION_STOP.equals(action) || ACTION_DISMISS.equals(action)) {
            String expected = intent.getStringExtra(EXTRA_EXPECTED_DEEP_LINK);
            // No incoming link is passed, so the command is compared with activeDeepLink alone.
            // For example, a hangup for C2 while C1 rings is ignored and ringing continues.
            if (!matchesCall(expected, null)) {
                Log.i(TAG, "Ignoring " + action + " from source=" + source + " expected=" + expected
                        + " active=" + activeDeepLink);
            } else if (ACTION_STOP.equals(action)) {
                Log.i(TAG, "Stopping call from source=" + source);
                stopCallAndSelf();
            } else {
                Log.i(TAG, "Dismissing call notification from source=" + source);
                // Dismiss ends the ringing and drops the notification, but the instance stays
                // alive with sAlive still true, so a later stop reaches it through startService.
                stopAlerts();
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
            // START_NOT_STICKY on every path: the system is not asked to recreate the service with
            // a null intent after a kill.
            return START_NOT_STICKY;
        }

        boolean inCall = ACTION_ENTER_IN_CALL.equals(action);
        String incoming = CallDeepLinkBuilder.emptyToNull(intent != null ? intent.getStringExtra(EXTRA_DEEP_LINK) : null);
        // The pending stop is tested before activeDeepLink is replaced. On a fresh instance
        // activeDeepLink is null, so matchesCall compares the parked link with the incoming one.
        boolean applyPendingStop = ForegroundServiceStopDispatch.shouldApplyPendingStop(
                sPendingStop, matchesCall(sPendingExpectedDeepLink, incoming));
        // The source is copied before clearPendingStop erases it, so the log below can still name
        // it.
        String pendingSource = sPendingStopSource;
        clearPendingStop();
        // A ring start replaces the active call; entering the call without a link keeps it.
        if (!inCall || incoming != null) {
            activeDeepLink = incoming;
        }

        // Started through startForegroundService, so the foreground is entered before anything
        // else, even when a pending stop ends the service at once.
        boolean started = inCall
                ? ForegroundServiceCompat.startForegroundWithFallbacks(this, NOTIFICATION_ID,
                        buildInCallNotification(), TAG,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
                : ForegroundServiceCompat.startForegroundWithFallbacks(this, NOTIFICATION_ID,
                        buildIncomingNotification(), TAG,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        // When the foreground fails or a parked stop applies, the service tears down before sAlive
        // is set, so isAlive stays false and later stops are parked again.
        if (!started || applyPendingStop) {
            Log.i(TAG, started ? "Applying pending call stop from source=" + pendingSource
                    : "Unable to enter call foreground state");
            stopCallAndSelf();
            return START_NOT_STICKY;
        }
        sAlive = true;

        if (inCall) {
            Log.i(TAG, "Entering in-call state from source=" + source);
            // Ringing stops before the outgoing call is reported to Telecom, so the in-call state
            // never overlaps the alerts.
            stopAlerts();
            MimevikConnectionService.addOutgoingCall(this, activeDeepLink);
        } else {
            Log.i(TAG, "Ringing for " + activeDeepLink);
            // A second ringing start first stops the previous ringtone and vibration, so the new
            // call replaces them rather than adding to them.
            silence();
            startRinging();
            // May return null when there is no vibrator service; silence treats null as nothing to
            // cancel.
            vibrator = AlertVibration.start(this, VIBRATION_PATTERN, TAG);
            MimevikConnectionService.addIncomingCall(this, activeDeepLink);
        }
        return START_NOT_STICKY;
    }

    /** A stop naming no call always matches; otherwise it must name the active (or incoming) call. */
    private boolean matchesCall(String expectedDeepLink, String incomingDeepLink) {
        String expected = CallDeepLinkBuilder.emptyToNull(expectedDeepLink);
        // incomingDeepLink is used only when no call is active, which is what lets onStartCommand
        // test a parked stop against a start on a fresh instance.
        String current = activeDeepLink != null ? activeDeepLink : incomingDeepLink;
        return ForegroundServiceStopDispatch.shouldStopForRequest(
                expected == null || expected.equals(current));
    }

    private Notification buildIncomingNotification() {
        ensureNotificationChannel();
        Intent screen = new Intent(this, IncomingCallActivity.class);
        screen.putExtra("deepLinkUrl", activeDeepLink);
        // The full-screen intent opens IncomingCallActivity with the link. NO_USER_ACTION marks
        // the launch as not caused by the user, so the current activity gets no user-leave hint.
        screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        PendingIntent fullScreen = PendingIntent.getActivity(this, 301, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Each button is a broadcast to CallActionReceiver carrying the link. Ongoing with no
        // auto-cancel keeps the notification until the service removes it.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(callNotificationTitle(activeDeepLink))
                .setContentText("Tap to open Mimevik")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(launchPendingIntent())
                .setFullScreenIntent(fullScreen, true)
                .addAction(android.R.drawable.ic_menu_call, "Answer",
                        actionPendingIntent(CallActionReceiver.ACTION_ANSWER, 302))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline",
                        actionPendingIntent(CallActionReceiver.ACTION_DECLINE, 303))
                .build();
    }

    private Notification buildInCallNotification() {
        ensureNotificationChannel();
        // No actions and silent: this notification replaces the ringing one under the same id
        // without alerting again.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(CallDeepLinkBuilder.isGroupDeepLink(activeDeepLink) ? "Group call" : "Call")
                .setContentText("Call in progress")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(launchPendingIntent())
                .build();
    }

    private PendingIntent launchPendingIntent() {
        // Request codes 300 to 303 keep the four PendingIntents separate. FLAG_UPDATE_CURRENT
        // refreshes their extras with the current link, and FLAG_IMMUTABLE gives the explicit
        // mutability that newer platforms require.
        return PendingIntent.getActivity(this, 300, createLaunchIntent(this, activeDeepLink, false),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent actionPendingIntent(String action, int requestCode) {
        Intent intent = new Intent(this, CallActionReceiver.class);
        intent.setAction(action);
        intent.putExtra(CallActionReceiver.EXTRA_DEEP_LINK, activeDeepLink);
        return PendingIntent.getBroadcast(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The channel is silent: the service rings and vibrates itself until the call is handled. */
    private void ensureNotificationChannel() {
        // Notification channels exist only from API 26; older versions use the builder's priority
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Rings for incoming Mimevik calls");
        // Sound and vibration are turned off on the channel, so the only alerts are the looping
        // ringtone and vibration that silence can stop.
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    private void startRinging() {
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // If there is no default ringtone URI or Ringtone, the call still vibrates; only a
            // warning is logged.
            ringtone = uri != null ? RingtoneManager.getRingtone(this, uri) : null;
            if (ringtone == null) {
                Log.w(TAG, "No default ringtone");
                return;
            }
            // Ringtone usage ties playback to the ring stream volume rather than the media volume.
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // setLooping exists only from API 28; on older versions the ringtone plays once while
            // vibration keeps repeating.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.setLooping(true);
            }
            ringtone.play();
        } catch (Exception e) {
            Log.w(TAG, "Failed to start ringtone", e);
        }
    }

    /** Silences ringing and vibration and closes the call screen. */
    private void stopAlerts() {
        silence();
        // The broadcast is limited to this package and carries the link when a call is active.
        Intent dismiss = new Intent(IncomingCallActivity.ACTION_DISMISS);
        dismiss.setPackage(getPackageName());
        if (activeDeepLink != null) {
            dismiss.putExtra("deepLinkUrl", activeDeepLink);
        }
        sendBroadcast(dismiss);
    }

    private void silence() {
        // Each stop has its own try with a finally that nulls the field, so a failure stopping the
        // ringtone still cancels vibration.
        try {
            if (ringtone != null) ringtone.stop();
        } catch (Exception e) {
            Log.w(TAG, "Failed to stop ringtone", e);
        } finally {
            ringtone = null;
        }
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Exception e) {
            Log.w(TAG, "Failed to stop call vibration", e);
        } finally {
            vibrator = null;
        }
    }

    /**
     * Steps run in order: silence and close the screen, end the Telecom connection with a local
     * cause, remove the notification, leave the foreground, forget the call and stop. The explicit
     * cancel also removes the notification when a dismiss has already left the foreground.
     */
    private void stopCallAndSelf() {
        stopAlerts();
        MimevikConnectionService.disconnectCurrent(DisconnectCause.LOCAL);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception e) {
            Log.w(TAG, "Failed to stop call foreground notification", e);
        }
        activeDeepLink = null;
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only ever started.
        return null;
    }

    @Override
    public void onDestroy() {
        // Covers a destroy that did not pass through stopCallAndSelf. Clearing sAlive makes later
        // requestStop calls park their stop instead of starting the service.
        silence();
        sAlive = false;
        super.onDestroy();
    }
}
