/*
 * Robolectric tests for three entry points outside the call flow: the boot broadcast with the
 * warmup service it starts, the dream service's screensaver WebView, and the device admin receiver
 * the package declares. Started services run only when AppTestSupport.running pumps their start
 * requests and destroys those that stopped themselves. tearDown destroys whatever is left, so no
 * instance reaches the next test.
 */
package com.mimevik.app;

import static com.mimevik.app.AppTestSupport.app;
import static com.mimevik.app.AppTestSupport.idle;
import static com.mimevik.app.AppTestSupport.running;
import static com.mimevik.app.AppTestSupport.stopAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.IDreamService;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BootDreamAndAdminTest {
  @After
  public void tearDown() {
    stopAll();
  }

  @Test
  public void bootStartsTheWarmupServiceForTwoMinutesAfterItsLatestStart() {
    // The broadcast reaches BootCompletedReceiver through the package's declared receivers, and
    // running then delivers the resulting start.
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    AppWarmupService service = running(AppWarmupService.class);
    assertNotNull(service);
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Mimevik is ready", notification.extras.getString(Notification.EXTRA_TITLE));

    // Timeline: started at 0 and started again at 1 minute. At 2.5 minutes, less than two minutes
    // have passed since the latest start, so the service still runs. At 3 minutes the two minutes
    // are up and the service has stopped itself.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNotNull(running(AppWarmupService.class));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
    assertNotNull(running(AppWarmupService.class));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertNull(running(AppWarmupService.class));
  }

  @Test
  public void dreamShowsTheScreensaverRouteAndStaysOnItsHost() throws Exception {
    // Built directly instead of through AppTestSupport because a dream is bound, not started.
    ServiceController<SlideshowDreamService> controller =
        Robolectric.buildService(SlideshowDreamService.class).create();
    SlideshowDreamService dream = controller.get();
    // The system's dream manager opens the dream's window in a DreamActivity.
    Class<?> dreamManager = Class.forName("android.service.dreams.IDreamManager");
    Class<?> dreamActivity = Class.forName("android.service.dreams.DreamActivity");
    List<ActivityController<? extends Activity>> window = new ArrayList<>();
    // The proxy stands in for the system dream manager. It turns startDreamActivity into a real
    // DreamActivity built from the passed intent and answers every other call with null.
    ReflectionHelpers.setField(dream, "mDreamManager", Proxy.newProxyInstance(
        dreamManager.getClassLoader(), new Class<?>[] {dreamManager}, (proxy, method, args) -> {
          if (method.getName().equals("startDreamActivity")) {
            window.add(Robolectric.buildActivity(dreamActivity.asSubclass(Activity.class),
                (Intent) args[0]).setup());
          }
          return null;
        }));
    IDreamService binder = IDreamService.Stub.asInterface(controller.get().onBind(new Intent()));
    // attach makes the dream request its window, which the proxy above opens.
    binder.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
      @Override
      public void sendResult(Bundle data) {}
    });
    idle();

    WebView webView = (WebView) ((ViewGroup) dream.getWindow().findViewById(android.R.id.content))
        .getChildAt(0);
    // The dream loads the screensaver route with dream=1 appended.
    assertEquals("https://app.kiosk.example/screensaver?dream=1", shadowOf(webView).getLastLoadedUrl());
    // shouldOverrideUrlLoading returns false for a page on the same host, so the WebView loads it,
    // and true for any other host, so it is not loaded there.
    assertFalse(navigate(webView, "https://app.kiosk.example/screensaver/next"));
    assertTrue(navigate(webView, "https://elsewhere.example/"));

    // Detaching and destroying the window must leave the WebView on about:blank and destroyed.
    binder.detach();
    idle();
    window.get(0).pause().stop().destroy();
    assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    assertTrue(shadowOf(webView).wasDestroyCalled());
  }

  @Test
  public void deviceAdminReceiverIsOfferedWithItsPolicies() throws Exception {
    Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
        .setPackage(app().getPackageName());
    List<ResolveInfo> receivers = app().getPackageManager()
        .queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA);
    // Exactly one receiver in the package answers DEVICE_ADMIN_ENABLED. Building DeviceAdminInfo
    // parses its policy metadata and throws if the metadata is missing or malformed.
    assertEquals(1, receivers.size());
    DeviceAdminInfo admin = new DeviceAdminInfo(app(), receivers.get(0));
    assertEquals(MimevikDeviceAdminReceiver.class.getName(), admin.getReceiverName());
  }

  private static boolean navigate(WebView webView, String url) {
    // A main-frame GET with a user gesture and no redirect, so the host check alone decides the
    // result.
    WebResourceRequest request = new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
  }
}
