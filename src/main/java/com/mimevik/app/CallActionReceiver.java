/*
 * Handles the Answer and Decline actions from the call notification. Answer moves
 * CallForegroundService into the in-call state, then opens the app through the deep link. Decline
 * asks the service to stop, then opens the app only for contact or group links. Both actions add
 * answer=1 or decline=1 to a contact or group link, and the deep-link intent is limited to this
 * app's package.
 */
package com.mimevik.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * BroadcastReceiver to handle call notification actions (Answer/Decline)
 */
public class CallActionReceiver extends BroadcastReceiver {
    private static final String TAG = "CallActionReceiver";
    
    /**
     * These action strings and the extra key must match the ones set on the notification's pending
     * intents.
     */
    public static final String ACTION_ANSWER = "com.mimevik.app.ACTION_ANSWER";
    public static final String ACTION_DECLINE = "com.mimevik.app.ACTION_DECLINE";
    public static final String EXTRA_DEEP_LINK = "com.mimevik.app.EXTRA_DEEP_LINK";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "Received call action: " + action);
        
        String deepLinkUrl = intent.getStringExtra(EXTRA_DEEP_LINK);
        
        if (ACTION_ANSWER.equals(action)) {
            // Move the foreground service into the in-call state
            // before launching the app to join the room.
            CallForegroundService.requestEnterInCall(
                context,
                "callActionReceiver.answer",
                deepLinkUrl
            );

            // Append answer=1 to the deep link for JS to handle
            String finalLink = buildActionDeepLink(deepLinkUrl, "answer");
            // When the link is not a contact or group link, or cannot be parsed, the unchanged
            // link is opened; a null link opens nothing.
            if (finalLink == null) {
                finalLink = deepLinkUrl;
            }
            
            if (finalLink != null) {
                Log.i(TAG, "Launching answer deep link: " + finalLink);
                Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalLink));
                deepLinkIntent.setPackage(context.getPackageName());
                // NEW_TASK is required to start an activity from a receiver context; SINGLE_TOP
                // reuses the activity if it is already on top.
                deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(deepLinkIntent);
            }
        } else if (ACTION_DECLINE.equals(action)) {
            // Ask the foreground service to stop
            CallForegroundService.requestStop(context, "callActionReceiver.decline", deepLinkUrl);

            // Append decline=1 to contact/group deep links
            String declineLink = buildActionDeepLink(deepLinkUrl, "decline");
            // Any other link only stops the service without bringing the app forward.
            if (declineLink != null) {
                Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(declineLink));
                deepLinkIntent.setPackage(context.getPackageName());
                deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(deepLinkIntent);
            }
        }
    }

    private static String buildActionDeepLink(String deepLinkUrl, String actionParam) {
        if (deepLinkUrl == null || deepLinkUrl.trim().isEmpty()) {
            return null;
        }

        try {
            Uri deepLinkUri = Uri.parse(deepLinkUrl);
            String host = deepLinkUri.getHost();
            if (!"contact".equals(host) && !"group".equals(host)) {
                return null;
            }
            return deepLinkUri.buildUpon()
                .appendQueryParameter(actionParam, "1")
                .build()
                .toString();
        } catch (Exception e) {
            Log.w(TAG, "Failed to build action deep link", e);
            return null;
        }
    }
}
