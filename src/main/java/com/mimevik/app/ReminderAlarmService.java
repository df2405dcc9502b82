/*
 * Runs the ringing alarm for one reminder session as a foreground service. A start intent carries
 * session id, title, body, url path, sound and volume extras. It posts an ongoing alarm
 * notification with open, Dismiss and Snooze actions, starts vibration and a looping tone (or a
 * system ringtone as fallback), and arms a watchdog. requestStop sends an ACTION_STOP intent while
 * the service is alive. While it is not alive, requestStop records the request in static fields
 * that the next start intent consumes. A stop naming a session id is honoured only when it matches
 * the session being rung, and stopAlertsAndSelf is the shared teardown path.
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
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class ReminderAlarmService extends Service {

    private static final String TAG = "ReminderAlarmService";
    private static final String CHANNEL_ID = "reminders_urgent_v1";
    private static final int NOTIFICATION_ID = 2002;
    /**
     * The watchdog: five minutes.
     */
    private static final long AUTO_STOP_TIMEOUT_MS = 5 * 60 * 1000L;

    /**
     * Shared between static callers of requestStop and the service instance. It becomes true once
     * foreground is entered and goes false only in onDestroy; volatile because requestStop can run
     * on any thread.
     */
    private static volatile boolean sAlive = false;
    /**
     * The three pending fields are written together by requestStop and cleared together by
     * clearPendingStop. Only the next onStartCommand reads them.
     */
    private static volatile boolean sPendingStop = false;
    private static volatile String sPendingStopSource = null;
    private static volatile String sPendingExpectedSessionId = null;

    public static final String ACTION_STOP = "com.mimevik.app.ACTION_REMINDER_STOP";

    public static final String EXTRA_SESSION_ID = "reminderSessionId";
    public static final String EXTRA_URL_PATH = "reminderUrlPath";
    public static final String EXTRA_TITLE = "reminderTitle";
    public static final String EXTRA_BODY = "reminderBody";
    public static final String EXTRA_SOUND_ID = "reminderSoundId";
    public static final String EXTRA_ALARM_VOLUME = "reminderAlarmVolume";
    public static final String EXTRA_ALARM_VOLUME_MODE = "reminderAlarmVolumeMode";
    public static final String EXTRA_EXPECTED_SESSION_ID = "expectedReminderSessionId";

    private static final long[] VIBRATION_PATTERN = new long[]{0, 800, 500, 800, 900};

    /**
     * Bound to the main looper, so the watchdog runs on the same thread as the lifecycle callbacks
     * and cannot interleave with them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The watchdog calls stopSelf directly rather than stopAlertsAndSelf; ringing and vibration
     * are then stopped by onDestroy.
     */
    private final Runnable stopTask = () -> {
        Log.i(TAG, "Reminder alarm watchdog reached. Stopping service.");
        stopSelf();
    };

    private ReminderToneGenerator toneGenerator;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    private boolean hasAudioFocus = false;
    private MediaPlayer mediaPlayerFallback; // fallback 用
    /**
     * These defaults equal the fallbacks of parseVolume and normalizeVolumeMode, and each start
     * intent overwrites them.
     */
    private int activeAlarmVolume = 80;
    private String activeAlarmVolumeMode = "app";
    private Vibrator vibrator;

    /**
     * Filled from each start intent. stopAlertsAndSelf clears all of them except the sound id.
     * activeSessionId is what stop requests are matched against.
     */
    private String activeSessionId;
    private String activeUrlPath;
    private String activeTitle;
    private String activeBody;
    private String activeSoundId;

    /**
     * Example: with sAlive false, a Dismiss for "s1" only records a pending stop and does not
     * start the service. With sAlive true it sends ACTION_STOP, and a blank expected id is left
     * off so the service treats the stop as unconditional.
     */
    public static void requestStop(Context context, String source, String expectedSessionId) {
        if (ForegroundServiceStopDispatch.resolve(sAlive)
                == ForegroundServiceStopDispatch.Action.MARK_PENDING) {
            sPendingStop = true;
            sPendingStopSource = source;
            sPendingExpectedSessionId = expectedSessionId;
            Log.i(TAG, "Service not alive; marking pending reminder stop from source=" + source);
            return;
        }

        Intent stopIntent = new Intent(context, ReminderAlarmService.class);
        stopIntent.setAction(ACTION_STOP);
        stopIntent.putExtra("stopSource", source);
        if (expectedSessionId != null && !expectedSessionId.trim().isEmpty()) {
            stopIntent.putExtra(EXTRA_EXPECTED_SESSION_ID, expectedSessionId);
        }

        try {
            context.startService(stopIntent);
        } catch (Exception e) {
            Log.w(TAG, "Failed to dispatch reminder stop via startService", e);
            // When startService throws, stopService is used only for stops naming no session. That
            // is because stopService ends the service whatever session it is ringing, while a
            // session-scoped stop is just logged and dropped.
            if (expectedSessionId == null || expectedSessionId.trim().isEmpty()) {
                context.stopService(new Intent(context, ReminderAlarmService.class));
            }
        }
    }

    private static void clearPendingStop() {
        sPendingStop = false;
        sPendingStopSource = null;
        sPendingExpectedSessionId = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "=== ReminderAlarmService onCreate ===");
        // Enters foreground at once with a placeholder notification, before any command has been
        // read.
        ensureForegroundStarted(null, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String bootstrapTitle = normalizeIntentString(intent != null ? intent.getStringExtra(EXTRA_TITLE) : null);
        String bootstrapBody = normalizeIntentString(intent != null ? intent.getStringExtra(EXTRA_BODY) : null);
        // Foreground is entered on every command, stop commands included, before any branching. So
        // each delivered intent is covered by a foreground notification under the same id.
        ensureForegroundStarted(bootstrapTitle, bootstrapBody);

        String action = intent != null ? intent.getAction() : null;
        String incomingSessionId = normalizeIntentString(intent != null ? intent.getStringExtra(EXTRA_SESSION_ID) : null);

        // An ignored stop still clears any pending stop. The stop's session is compared with
        // activeSessionId, or with this intent's own session id when none is active.
        if (ACTION_STOP.equals(action)) {
            String expectedSessionId = intent != null ? intent.getStringExtra(EXTRA_EXPECTED_SESSION_ID) : null;
            String stopSource = intent != null ? intent.getStringExtra("stopSource") : null;
            if (shouldIgnoreStopRequest(expectedSessionId, stopSource, incomingSessionId)) {
                clearPendingStop();
                return START_NOT_STICKY;
            }
            Log.i(TAG, "Stopping reminder alarm from source=" + stopSource);
            clearPendingStop();
            stopAlertsAndSelf();
            return START_NOT_STICKY;
        }

        // A stop recorded while the service was not alive is handed to the dispatch helper
        // together with whether it matches this start's session. Example: pending stop for "s1"
        // and a fresh start for "s2" gives no match, so the pending stop is cleared at the else
        // branch and "s2" rings.
        boolean hasPendingStop = ForegroundServiceStopDispatch.shouldApplyPendingStop(
                sPendingStop,
                !shouldIgnoreStopRequest(sPendingExpectedSessionId, sPendingStopSource, incomingSessionId)
        );
        if (hasPendingStop) {
            Log.i(TAG, "Applying pending reminder stop from source=" + sPendingStopSource);
            clearPendingStop();
            stopAlertsAndSelf();
            return START_NOT_STICKY;
        } else {
            clearPendingStop();
        }

        // The active fields are replaced before the session check so the notification built below
        // shows this intent's content.
        activeSessionId = incomingSessionId;
        activeUrlPath = normalizeIntentString(intent != null ? intent.getStringExtra(EXTRA_URL_PATH) : null);
        activeTitle = bootstrapTitle != null ? bootstrapTitle : "Reminder Due";
        activeBody = bootstrapBody != null ? bootstrapBody : "Your reminder is ringing now.";
        activeSoundId = normalizeIntentString(intent != null ? intent.getStringExtra(EXTRA_SOUND_ID) : null);
        activeAlarmVolume = parseVolume(intent != null ? intent.getStringExtra(EXTRA_ALARM_VOLUME) : null);
        activeAlarmVolumeMode = normalizeVolumeMode(
            intent != null ? intent.getStringExtra(EXTRA_ALARM_VOLUME_MODE) : null
        );

        // An alarm without a session id could not be matched by the session-scoped Dismiss and
        // Snooze actions, so it is torn down at once.
        if (activeSessionId == null) {
            Log.w(TAG, "Reminder alarm start missing sessionId");
            stopAlertsAndSelf();
            return START_NOT_STICKY;
        }

        try {
            Notification notification = buildReminderNotification();
            // Calling startForeground again under the same id swaps the silent bootstrap
            // notification for the full alarm notification. A failure is thrown into the catch,
            // which tears everything down.
            boolean defaultStarted = ForegroundServiceCompat.startForegroundWithFallbacks(
                    this,
                    NOTIFICATION_ID,
                    notification,
                    TAG,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
            );
            if (!defaultStarted) {
                throw new IllegalStateException("Unable to enter reminder foreground state");
            }
            sAlive = true;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }

            startVibration();
            startRinging();

            // Removing first means a repeated start restarts the countdown from now instead of
            // leaving an earlier one armed as well.
            handler.removeCallbacks(stopTask);
            handler.postDelayed(stopTask, AUTO_STOP_TIMEOUT_MS);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start reminder alarm service", e);
            stopAlertsAndSelf();
        }

        return START_NOT_STICKY;
    }

    /**
     * sAlive is set only when the foreground call reports success; any exception is logged and
     * reported as false.
     */
    private boolean ensureForegroundStarted(String bootstrapTitle, String bootstrapBody) {
        try {
            Notification bootstrapNotification = buildBootstrapNotification(bootstrapTitle, bootstrapBody);
            boolean defaultStarted = ForegroundServiceCompat.startForegroundWithFallbacks(
                    this,
                    NOTIFICATION_ID,
                    bootstrapNotification,
                    TAG,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
            );
            if (defaultStarted) {
                sAlive = true;
            }
            return defaultStarted;
        } catch (Exception e) {
            Log.e(TAG, "Failed to enter foreground state for reminder alarm completely", e);
            return false;
        }
    }

    /**
     * Silent, so the placeholder itself makes no sound; title and body fall back to fixed text
     * when null.
     */
    private Notification buildBootstrapNotification(String title, String body) {
        ensureNotificationChannel();
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title != null ? title : "Reminder Due")
                .setContentText(body != null ? body : "Preparing reminder alarm...")
                .setOngoing(true)
                .setSilent(true)
                .build();
    }

    /**
     * Example: body "Pay rent" with path "/task/7" gives expanded text "Pay rent Tap to open the
     * task. Use Snooze or Dismiss below.". The collapsed content text keeps the plain body.
     */
    private Notification buildReminderNotification() {
        ensureNotificationChannel();

        String instructionText = buildInstructionText(activeUrlPath);
        String expandedBody = activeBody;
        if (instructionText != null && !instructionText.isEmpty()) {
            expandedBody = (expandedBody != null && !expandedBody.isEmpty())
                    ? expandedBody + " " + instructionText
                    : instructionText;
        }

        Intent openIntent = buildAppViewIntent(activeUrlPath);
        // Request codes 0, 201 and 202 keep the three PendingIntents apart. FLAG_UPDATE_CURRENT
        // makes a later session's extras replace the earlier ones held under the same code.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentImmutableFlag()
        );

        Intent dismissIntentBase = new Intent(this, ReminderAlarmActionReceiver.class);
        dismissIntentBase.setAction(ReminderAlarmActionReceiver.ACTION_DISMISS);
        dismissIntentBase.putExtra(EXTRA_SESSION_ID, activeSessionId);
        dismissIntentBase.putExtra(EXTRA_URL_PATH, activeUrlPath);
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(
                this,
                201,
                dismissIntentBase,
                PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentImmutableFlag()
        );

        Intent snoozeIntentBase = new Intent(this, ReminderAlarmActionReceiver.class);
        snoozeIntentBase.setAction(ReminderAlarmActionReceiver.ACTION_SNOOZE);
        snoozeIntentBase.putExtra(EXTRA_SESSION_ID, activeSessionId);
        snoozeIntentBase.putExtra(EXTRA_URL_PATH, activeUrlPath);
        PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(
                this,
                202,
                snoozeIntentBase,
                PendingIntent.FLAG_UPDATE_CURRENT | pendingIntentImmutableFlag()
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(activeTitle)
                .setContentText(activeBody)
                .setSubText(buildNotificationSubText(activeUrlPath))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(expandedBody)
                        .setBigContentTitle(activeTitle))
                .setContentIntent(contentPendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Dismiss", dismissPendingIntent)
                .addAction(android.R.drawable.ic_lock_idle_alarm, "Snooze 10 min", snoozePendingIntent)
                .build();
    }

    /**
     * Both this and buildNotificationSubText branch only on the normalized "/task/" prefix, so
     * "/tasks" or "/task" without a slash gets the generic text.
     */
    private String buildInstructionText(String rawUrlPath) {
        String normalizedPath = normalizeInternalPath(rawUrlPath);
        if (normalizedPath.startsWith("/task/")) {
            return "Tap to open the task. Use Snooze or Dismiss below.";
        }
        return "Tap to open the app. Use Snooze or Dismiss below.";
    }

    private String buildNotificationSubText(String rawUrlPath) {
        String normalizedPath = normalizeInternalPath(rawUrlPath);
        if (normalizedPath.startsWith("/task/")) {
            return "Task reminder";
        }
        return "Reminder";
    }

    private Intent buildAppViewIntent(String rawUrlPath) {
        Uri targetUri = Uri.parse(buildAppDeepLink(rawUrlPath));
        Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private String buildAppDeepLink(String rawUrlPath) {
        String normalized = normalizeInternalPath(rawUrlPath);
        return "mimevik://app" + normalized;
    }

    /**
     * Same rule as the receiver's normalizer: null, blank, or not starting with "/" means
     * "/planning", otherwise the trimmed text.
     */
    private String normalizeInternalPath(String rawUrlPath) {
        if (rawUrlPath == null || rawUrlPath.trim().isEmpty() || !rawUrlPath.trim().startsWith("/")) {
            return "/planning";
        }
        return rawUrlPath.trim();
    }

    /**
     * Channels exist only from API 26 on. An existing channel returns early and is left unchanged,
     * so edits to the settings below reach only devices where the channel is still absent.
     */
    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel existing = manager.getNotificationChannel(CHANNEL_ID);
        if (existing != null) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Urgent reminders",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Alarm-style reminder notifications");
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /**
     * Sound comes from ReminderToneGenerator. If constructing or starting it throws, a looping
     * MediaPlayer plays the first non-null default alarm, notification or ringtone URI. Audio
     * focus is requested either way and is released only by stopRinging.
     */
    private void startRinging() {
        // A repeated start first silences the tone, fallback player and focus of the previous one.
        stopRinging();
        // AudioFocus 取得（他アプリ音楽を軽減する）
        requestAlarmAudioFocus();

        // Example: app mode with volume 80 gives 0.8. follow_device gives 1.0, leaving loudness to
        // the device's alarm stream level.
        float normalizedVolume = resolveNormalizedVolume(
            activeAlarmVolume,
            activeAlarmVolumeMode
        );

        try {
            toneGenerator = new ReminderToneGenerator(activeSoundId, normalizedVolume);
            toneGenerator.start();
            Log.d(TAG, "startRinging: using ReminderToneGenerator soundId=" + activeSoundId + " volumeMode=" + activeAlarmVolumeMode + " volume=" + normalizedVolume);
        } catch (Exception e) {
            Log.w(TAG, "ReminderToneGenerator failed, falling back to system ringtone", e);
            toneGenerator = null;
            // フォールバック: MediaPlayer で alarm → notification → ringtone URI を再生
            try {
                Uri fallbackUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (fallbackUri == null) {
                    fallbackUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                if (fallbackUri == null) {
                    fallbackUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                }
                if (fallbackUri == null) {
                    Log.w(TAG, "No system ringtone URI found");
                    return;
                }
                mediaPlayerFallback = new MediaPlayer();
                mediaPlayerFallback.setAudioAttributes(
                    new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                );
                mediaPlayerFallback.setDataSource(this, fallbackUri);
                mediaPlayerFallback.setLooping(true);
                mediaPlayerFallback.setVolume(normalizedVolume, normalizedVolume);
                mediaPlayerFallback.prepare();
                mediaPlayerFallback.start();
                Log.d(TAG, "startRinging: using MediaPlayer fallback uri=" + fallbackUri);
            } catch (Exception ex) {
                Log.w(TAG, "Failed to start reminder alarm audio (fallback also failed)", ex);
            }
        }
    }

    /**
     * GAIN_TRANSIENT_EXCLUSIVE asks other audio to pause rather than duck. The pre-O branch uses
     * the stream-based request with a null listener, which stopRinging mirrors when abandoning.
     * Denied focus is recorded in hasAudioFocus but does not stop the ringing.
     */
    private void requestAlarmAudioFocus() {
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return;

            AudioAttributes alarmAudioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                        .setAudioAttributes(alarmAudioAttributes)
                        .build();
                int result = audioManager.requestAudioFocus(audioFocusRequest);
                hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            } else {
                int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
                hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to request audio focus", e);
        }
    }

    /**
     * Example: "150" gives 100, "-5" gives 0, "abc" or blank gives 80.
     */
    private int parseVolume(String rawVolume) {
        if (rawVolume == null || rawVolume.trim().isEmpty()) {
            return 80;
        }
        try {
            int parsed = Integer.parseInt(rawVolume.trim());
            return Math.max(0, Math.min(100, parsed));
        } catch (Exception e) {
            return 80;
        }
    }

    /**
     * Only the exact trimmed value "follow_device" is kept; null, other text or different letter
     * case mean "app".
     */
    private String normalizeVolumeMode(String rawVolumeMode) {
        if (rawVolumeMode == null) {
            return "app";
        }
        String trimmed = rawVolumeMode.trim();
        if ("follow_device".equals(trimmed)) {
            return "follow_device";
        }
        return "app";
    }

    private float resolveNormalizedVolume(int appVolume, String volumeMode) {
        if ("follow_device".equals(volumeMode)) {
            return 1.0f;
        }
        return Math.max(0f, Math.min(appVolume / 100f, 1.0f));
    }

    /**
     * Each of the three releases has its own try, so a failure in one does not skip the others.
     * The finally blocks null the fields, making a second call a no-op.
     */
    private void stopRinging() {
        try {
            if (toneGenerator != null) {
                toneGenerator.stop();
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to stop ReminderToneGenerator", e);
        } finally {
            toneGenerator = null;
        }

        try {
            if (mediaPlayerFallback != null) {
                if (mediaPlayerFallback.isPlaying()) {
                    mediaPlayerFallback.stop();
                }
                mediaPlayerFallback.release();
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to stop reminder alarm audio (MediaPlayer fallback)", e);
        } finally {
            mediaPlayerFallback = null;
        }

        try {
            if (audioManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                } else {
                    audioManager.abandonAudioFocus(null);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to release reminder alarm audio focus", e);
        } finally {
            audioFocusRequest = null;
            audioManager = null;
            hasAudioFocus = false;
        }
    }

    /**
     * Wait 0 ms, vibrate 800, pause 500, vibrate 800, pause 900, repeated until cancel.
     */
    private void startVibration() {
        // The returned Vibrator is kept only so stopVibration can cancel it.
        vibrator = AlertVibration.start(this, VIBRATION_PATTERN, TAG);
    }

    private void stopVibration() {
        try {
            // Null when vibration was never started on this instance; the field is not reset after
            // cancel.
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to stop reminder vibration", e);
        }
    }

    /**
     * The watchdog is removed first so it cannot fire stopSelf in the middle of teardown. The
     * notification and foreground state are removed before stopSelf. sAlive stays true until
     * onDestroy runs.
     */
    private void stopAlertsAndSelf() {
        handler.removeCallbacks(stopTask);
        stopRinging();
        stopVibration();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }

        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception e) {
            Log.w(TAG, "Failed to stop reminder foreground notification", e);
        }

        activeSessionId = null;
        activeUrlPath = null;
        activeTitle = null;
        activeBody = null;
        stopSelf();
    }

    /**
     * Returns false, meaning act on the stop, whenever no expected id is given. Otherwise the
     * session match is passed to the dispatch helper, and a request the helper does not confirm is
     * logged and ignored.
     */
    private boolean shouldIgnoreStopRequest(String expectedSessionId, String stopSource, String incomingSessionId) {
        String normalizedExpected = normalizeIntentString(expectedSessionId);
        if (normalizedExpected == null) {
            return false;
        }

        String currentSessionId = activeSessionId != null ? activeSessionId : incomingSessionId;
        if (ForegroundServiceStopDispatch.shouldStopForRequest(
                currentSessionId != null && normalizedExpected.equals(currentSessionId)
        )) {
            return false;
        }

        Log.i(TAG, "Ignoring reminder stop from source=" + stopSource
                + " expectedSessionId=" + normalizedExpected
                + " activeSessionId=" + currentSessionId);
        return true;
    }

    private static int pendingIntentImmutableFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Blank and whitespace-only extras both become null, so every caller treats them as absent.
     */
    private static String normalizeIntentString(String value) {
        if (value == null) {
            return null;
        }

        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Covers the watchdog and system-initiated destruction, where stopAlertsAndSelf did not
        // run. Clearing sAlive makes later requestStop calls record a pending stop instead of
        // sending intents.
        stopRinging();
        stopVibration();
        handler.removeCallbacks(stopTask);
        sAlive = false;
        super.onDestroy();
    }
}
