package com.mimevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.LinkedHashMap;
import java.util.Map;

/** Starts the app as the launcher does and calls its plugins as the web layer does. */
final class AppTestSupport {
  private static int nextCallbackId = 100;
  private static int nextStartId = 1;
  private static final Map<String, ServiceController<? extends Service>> services =
      new LinkedHashMap<>();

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

  /** Delivers a data push as FCM does: pairs of key and value. */
  static void push(String... keyValues) {
    RemoteMessage.Builder message = new RemoteMessage.Builder("to@fcm");
    for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
    Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
        .onMessageReceived(message.build());
    runServices();
  }

  /**
   * Plays the system's part for started services: each start request reaches the one live
   * instance of its class, created on first use and destroyed once it stops itself.
   */
  static void runServices() {
    idle();
    Intent intent;
    while ((intent = shadowOf(app()).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> controller = services.get(name);
      if (controller == null) {
        try {
          controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
              .create();
        } catch (ClassNotFoundException e) {
          throw new AssertionError(e);
        }
        services.put(name, controller);
      }
      controller.withIntent(intent).startCommand(0, nextStartId++);
      idle();
      services.values().removeIf(AppTestSupport::destroyIfStopped);
    }
    services.values().removeIf(AppTestSupport::destroyIfStopped);
  }

  private static boolean destroyIfStopped(ServiceController<? extends Service> controller) {
    if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
    controller.destroy();
    return true;
  }

  /** The live instance of a service, or null when it is not running. */
  static <T extends Service> T running(Class<T> type) {
    runServices();
    ServiceController<? extends Service> controller = services.get(type.getName());
    return controller == null ? null : type.cast(controller.get());
  }

  /** Destroys what a test left running, so no service state reaches the next test. */
  static void stopAll() {
    services.values().forEach(ServiceController::destroy);
    services.clear();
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
