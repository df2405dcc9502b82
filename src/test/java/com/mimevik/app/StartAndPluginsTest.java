package com.mimevik.app;

import static com.mimevik.app.AppTestSupport.call;
import static com.mimevik.app.AppTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartAndPluginsTest {
  private ActivityController<MainActivity> controller;

  @After
  public void closeApp() {
    if (controller != null) controller.pause().stop().destroy();
  }

  @Test
  public void launcherStartsBridgeWithFivePlugins() throws Exception {
    controller = launch();
    MainActivity activity = controller.get();
    for (String plugin : new String[] {
        "AndroidPermissions", "AudioRouting", "CallServiceBridge", "DebugPlugin", "Screensaver"}) {
      assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
    }
    assertTrue(MainActivity.isAppVisible());
    controller.pause();
    assertFalse(MainActivity.isAppVisible());
    controller.resume();

    JSONObject answer = call(activity, "DebugPlugin", "getDebugInfo", "{}");
    assertTrue(answer.getBoolean("success"));
    assertEquals(35, answer.getJSONObject("data").getInt("sdkVersion"));
  }
}
