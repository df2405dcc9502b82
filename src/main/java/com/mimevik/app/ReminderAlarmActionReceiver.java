package com.mimevik.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class ReminderAlarmActionReceiver extends BroadcastReceiver {
    private static final String TAG = "ReminderAlarmActionRcvr";

    public static final String ACTION_SNOOZE = "com.mimevik.app.ACTION_REMINDER_SNOOZE";
    public static final String ACTION_DISMISS = "com.mimevik.app.ACTION_REMINDER_DISMISS";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String sessionId = intent.getStringExtra(ReminderAlarmService.EXTRA_SESSION_ID);
        String urlPath = intent.getStringExtra(ReminderAlarmService.EXTRA_URL_PATH);

        // A blank session id returns before any stop request, so the alarm keeps ringing until
        // another stop arrives or the service watchdog fires.
        if (sessionId == null || sessionId.trim().isEmpty()) {
            Log.w(TAG, "Reminder action missing sessionId: " + action);
            return;
        }

        // The stop is requested before the action is checked, so even an unknown action silences
        // the alarm. Passing the session id lets the service ignore the stop when a different
        // session is now ringing.
        ReminderAlarmService.requestStop(context, "reminderActionReceiver", sessionId);

        String reminderAction;
        if (ACTION_DISMISS.equals(action)) {
            reminderAction = "dismiss";
        } else if (ACTION_SNOOZE.equals(action)) {
            reminderAction = "snooze";
        } else {
            Log.w(TAG, "Unknown reminder action: " + action);
            return;
        }

        String deepLink = buildReminderActionDeepLink(urlPath, reminderAction, sessionId);
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
            // setPackage limits resolution to this app's own activities. NEW_TASK is required
            // because a receiver's context has no activity task to launch into.
            appIntent.setPackage(context.getPackageName());
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(appIntent);
        } catch (Exception error) {
            // A launch failure is only logged; the alarm has already been stopped above.
            Log.w(TAG, "Failed to launch reminder action deep link", error);
        }
    }

    private static String buildReminderActionDeepLink(String rawUrlPath, String reminderAction, String sessionId) {
        String normalizedPath = normalizeInternalPath(rawUrlPath);
        int queryIndex = normalizedPath.indexOf('?');
        String path = queryIndex >= 0 ? normalizedPath.substring(0, queryIndex) : normalizedPath;
        String query = queryIndex >= 0 ? normalizedPath.substring(queryIndex + 1) : "";

        Uri.Builder builder = new Uri.Builder()
                .scheme("mimevik")
                .authority("app")
                .encodedPath(path);

        if (!query.isEmpty()) {
            // The path alone is not a full URI, so a fixed https host is prefixed to let Uri split
            // the query into decoded pairs. Every value of a repeated key is kept, and the builder
            // re-encodes each one.
            Uri parsed = Uri.parse("https://mimevik.local" + normalizedPath);
            for (String key : parsed.getQueryParameterNames()) {
                for (String value : parsed.getQueryParameters(key)) {
                    builder.appendQueryParameter(key, value);
                }
            }
        }

        builder.appendQueryParameter("reminderAction", reminderAction);
        builder.appendQueryParameter("reminderSessionId", sessionId);
        return builder.build().toString();
    }

    /**
     * Example: " /task/7 " becomes "/task/7", while "task/7" or null falls back to "/planning".
     */
    private static String normalizeInternalPath(String rawUrlPath) {
        if (rawUrlPath == null || rawUrlPath.trim().isEmpty()) {
            return "/planning";
        }

        String trimmed = rawUrlPath.trim();
        if (!trimmed.startsWith("/")) {
            return "/planning";
        }

        return trimmed;
    }
}
