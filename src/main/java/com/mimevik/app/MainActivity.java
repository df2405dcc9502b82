package com.mimevik.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The launcher activity and the target of mimevik:// links. It hosts the Capacitor bridge with the
 * app's native plugins.
 */
public class MainActivity extends BridgeActivity {
  private static volatile boolean sVisible = false;

  /** True while this activity is resumed. */
  public static boolean isAppVisible() {
    return sVisible;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, so the bridge starts with them.
    registerPlugin(AndroidPermissions.class);
    registerPlugin(AudioRoutingPlugin.class);
    registerPlugin(CallServiceBridge.class);
    registerPlugin(DebugPlugin.class);
    registerPlugin(ScreensaverPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    sVisible = true;
  }

  @Override
  public void onPause() {
    sVisible = false;
    super.onPause();
  }
}
