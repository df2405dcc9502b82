/*
 * Lets JavaScript drive CallForegroundService: start it, move it into the in-call state, stop it,
 * or dismiss its notification. Each method passes the optional deepLinkUrl along. The in-call,
 * stop and dismiss requests go through static CallForegroundService helpers with a source label.
 * Every method resolves the call, including when the context is null or nothing was started, and
 * none rejects explicitly.
 */
package com.mimevik.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin to control CallForegroundService from JavaScript.
 * Exposes methods to start and stop the foreground service from web layer.
 */
@CapacitorPlugin(name = "CallServiceBridge")
public class CallServiceBridge extends Plugin {
    private static final String TAG = "CallServiceBridge";

    @Override
    public void load() {
        super.load();
        Log.i(TAG, "CallServiceBridge plugin loaded");
    }

    /**
     * Start the CallForegroundService from JavaScript,
     * unless the app is already visible.
     */
    @PluginMethod
    public void startCallService(PluginCall call) {
        Context context = getContext();
        if (context != null) {
            Log.i(TAG, "startCallService invoked from JS");

            // When MainActivity reports the app as visible, the call resolves without starting the
            // service.
            if (MainActivity.isAppVisible()) {
                Log.i(TAG, "[IncomingCall] App already visible; skipping bridge startCallService");
                call.resolve();
                return;
            }

            // Passed as the "deepLinkUrl" extra only when present; the intent sets no action.
            String deepLinkUrl = call.getString("deepLinkUrl");
            Intent serviceIntent = new Intent(context, CallForegroundService.class);
            if (deepLinkUrl != null) {
                serviceIntent.putExtra("deepLinkUrl", deepLinkUrl);
            }
            
            // From O onward a background start needs startForegroundService, after which the
            // service must call startForeground promptly; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            
            Log.i(TAG, "CallForegroundService started from bridge");
        } else {
            Log.w(TAG, "Context null in startCallService");
        }
        // Also reached when the context is null, so JavaScript gets a plain resolve either way.
        call.resolve();
    }

    /**
     * Ask the CallForegroundService to enter the in-call state.
     */
    @PluginMethod
    public void enterInCall(PluginCall call) {
        Context context = getContext();
        if (context != null) {
            String deepLinkUrl = call.getString("deepLinkUrl");
            Log.i(TAG, "enterInCall invoked from JS");
            // The second argument is a source label naming this caller, as CallActionReceiver does
            // with its own labels.
            CallForegroundService.requestEnterInCall(context, "bridge.enterInCall", deepLinkUrl);
        } else {
            Log.w(TAG, "Context null in enterInCall");
        }
        call.resolve();
    }

    /**
     * Stop the CallForegroundService by sending ACTION_STOP intent.
     */
    @PluginMethod
    public void stopCallService(PluginCall call) {
        Context context = getContext();
        if (context != null) {
            String deepLinkUrl = call.getString("deepLinkUrl");
            Log.i(TAG, "stopCallService invoked - sending ACTION_STOP");
            // Same helper the notification's Decline action uses, with a bridge-specific source
            // label.
            CallForegroundService.requestStop(context, "bridge.stopCallService", deepLinkUrl);
        } else {
            Log.w(TAG, "Context null in stopCallService");
        }
        call.resolve();
    }

    /**
     * Ask the CallForegroundService to dismiss the call notification.
     */
    @PluginMethod
    public void dismissCallNotification(PluginCall call) {
        Context context = getContext();
        if (context != null) {
            String deepLinkUrl = call.getString("deepLinkUrl");
            Log.i(TAG, "dismissCallNotification invoked - sending ACTION_DISMISS");
            // Unlike stop, this sends the dismiss request; what the service does with it is
            // decided in CallForegroundService.
            CallForegroundService.requestDismiss(context, "bridge.dismissCallNotification", deepLinkUrl);
        } else {
            Log.w(TAG, "Context null in dismissCallNotification");
        }
        call.resolve();
    }
}
