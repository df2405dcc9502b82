/*
 * Exposes a Capacitor plugin named "Screensaver" to the web layer. One method opens the system
 * screensaver settings, falling back to display settings. The other reports whether
 * SlideshowDreamService is the selected screensaver.
 */
package com.mimevik.app;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Screensaver")
public class ScreensaverPlugin extends Plugin {

  @PluginMethod
  public void openSettings(PluginCall call) {
    // Jump straight to the device's screensaver list
    try {
      Intent screensaver = new Intent(Settings.ACTION_DREAM_SETTINGS);
      // The flag is needed when getContext() is not an Activity.
      screensaver.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(screensaver);
      call.resolve();
    } catch (Exception e) {
      // Fallback: Display settings.
      try {
        Intent display = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
        display.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(display);
        call.resolve();
      } catch (Exception e2) {
        // Reached only when neither the dream settings nor the display settings screen can be
        // started.
        call.reject("This device has no screensaver settings.");
      }
    }
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject result = new JSObject();
    // Always true; only "selected" depends on the device.
    result.put("available", true);
    boolean selected = false;
    try {
      String saver = Settings.Secure.getString(
          getContext().getContentResolver(), "screensaver_components");
      ComponentName me = new ComponentName(getContext(), SlideshowDreamService.class);
      // The setting stores flattened component names, so a substring match finds this service
      // among several entries. A null value or a read failure leaves it false.
      selected = saver != null && saver.contains(me.flattenToString());
    } catch (Exception ignored) { /* selection unknown; report not selected */ }
    result.put("selected", selected);
    call.resolve(result);
  }
}
