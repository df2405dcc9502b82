package com.mimevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does and calls its plugins as the web layer does. */
final class AppTestSupport {
  private static int nextCallbackId = 100;

  private AppTestSupport() {}

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static ActivityController<MainActivity> launch() {
    Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    return Robolectric.buildActivity(MainActivity.class, launcher).setup();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Posts a call through the bridge's JavaScript interface and returns what reaches the page. */
  static JSONObject call(MainActivity activity, String plugin, String method, String options)
      throws Exception {
    return awaitAnswer(activity, send(activity, plugin, method, options));
  }

  /** Posts a call as native-bridge.js does and returns its callback id. */
  static String send(MainActivity activity, String plugin, String method, String options) {
    String id = String.valueOf(nextCallbackId++);
    MessageHandler handler = (MessageHandler)
        shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** Waits for window.Capacitor.fromNative(...) with this callback id. */
  static JSONObject awaitAnswer(MainActivity activity, String id) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    for (int i = 0; i < 500; i++) {
      idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
      Thread.sleep(10);
    }
    throw new AssertionError("No answer for callback " + id);
  }
}
