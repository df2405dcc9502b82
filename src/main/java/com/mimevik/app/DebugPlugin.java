package com.mimevik.app;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin for debugging incoming call functionality.
 * Provides a method to simulate incoming calls without Firebase.
 */
@CapacitorPlugin(name = "DebugPlugin")
public class DebugPlugin extends Plugin {

  private static final String TAG = "DebugPlugin";

  /**
   * Simulates an incoming call by directly starting the CallForegroundService.
   * This bypasses Firebase Cloud Messaging.
   *
   * @param call PluginCall with optional "deepLink" parameter
   */
  @PluginMethod
  public void simulateIncomingCall(PluginCall call) {
    // This default link is used when the caller passes no "deepLink".
    String deepLink = call.getString("deepLink", 
      "mimevik://contact/c/TEST123?autostart=1&contactId=TEST123");
    
    Log.i(TAG, "=== SIMULATING INCOMING CALL ===");
    Log.i(TAG, "Deep link: " + deepLink);
    
    try {
      Intent serviceIntent = new Intent(getContext(), CallForegroundService.class);
      serviceIntent.putExtra("deepLinkUrl", deepLink);
      
      // From O onward a background start must go through startForegroundService, and the service
      // must then call startForeground promptly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getContext().startForegroundService(serviceIntent);
        Log.i(TAG, "startForegroundService called");
      } else {
        getContext().startService(serviceIntent);
        Log.i(TAG, "startService called");
      }
      
      // Resolving only reports that the start request was sent, not that the service came up.
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG, "Failed to simulate incoming call", e);
      call.reject("Failed to simulate incoming call: " + e.getMessage());
    }
  }

  /**
   * Requests a stop of the simulated call for the optional "deepLink".
   *
   * @param call PluginCall
   */
  @PluginMethod
  public void stopIncomingCall(PluginCall call) {
    Log.i(TAG, "=== STOPPING SIMULATED CALL ===");
    
    try {
      // deepLink may be null and is passed to requestStop unchanged.
      String deepLink = call.getString("deepLink");
      CallForegroundService.requestStop(
        getContext(),
        "debugPlugin.stopIncomingCall",
        deepLink
      );
      call.resolve();
    } catch (Exception e) {
      Log.e(TAG, "Failed to stop call", e);
      call.reject("Failed to stop call: " + e.getMessage());
    }
  }

  /**
   * Gets device info for debugging purposes.
   *
   * @param call PluginCall
   */
  @PluginMethod
  public void getDebugInfo(PluginCall call) {
    // Read-only build properties for diagnostics. Nothing about the call state is included.
    JSObject result = new JSObject();
    result.put("sdkVersion", Build.VERSION.SDK_INT);
    result.put("manufacturer", Build.MANUFACTURER);
    result.put("model", Build.MODEL);
    result.put("device", Build.DEVICE);
    call.resolve(result);
  }
}
