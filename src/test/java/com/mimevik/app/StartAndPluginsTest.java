/*
 * Launches MainActivity before each test and destroys it after, then exercises the plugins
 * registered on its bridge. AppTestSupport.call returns a plugin's JSON answer directly. send and
 * awaitAnswer are used where the answer comes later, from a system permission result or from an
 * event listener. Answers carry "success" together with either "data" or "error.message". The
 * tests cover permission checks and requests, audio route listing and selection, call audio
 * sessions that restore the earlier audio state, device info, screensaver status and settings, app
 * visibility and deep-link resolution.
 */
package com.mimevik.app;

import static com.mimevik.app.AppTestSupport.app;
import static com.mimevik.app.AppTestSupport.awaitAnswer;
import static com.mimevik.app.AppTestSupport.call;
import static com.mimevik.app.AppTestSupport.launch;
import static com.mimevik.app.AppTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartAndPluginsTest {
  /**
   * Kept so that closeApp can tear down the same activity that openApp launched.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void openApp() {
    controller = launch();
    activity = controller.get();
  }

  @After
  public void closeApp() {
    // Runs the full teardown so that each test starts from a fresh launch.
    controller.pause().stop().destroy();
  }

  @Test
  public void launcherStartsBridgeWithFivePlugins() {
    // The bridge returns null for a name that is not registered, so each of these five must be
    // present.
    for (String plugin : new String[] {
        "AndroidPermissions", "AudioRouting", "CallServiceBridge", "DebugPlugin", "Screensaver"}) {
      assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
    }
    assertTrue(MainActivity.isAppVisible());
    // The BROWSABLE category is what a link from a browser carries; the lookup shows that the
    // manifest routes it to MainActivity.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mimevik://contact/c/C1"))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    assertEquals(MainActivity.class.getName(),
        app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
    // Visibility follows pause and resume, not only creation and destruction.
    controller.pause();
    assertFalse(MainActivity.isAppVisible());
    controller.resume();
    assertTrue(MainActivity.isAppVisible());
  }

  @Test
  public void debugInfoReportsTheDevice() throws Exception {
    JSONObject answer = call(activity, "DebugPlugin", "getDebugInfo", "{}");
    assertTrue(answer.getBoolean("success"));
    // Holds only while Robolectric emulates SDK level 35.
    assertEquals(35, answer.getJSONObject("data").getInt("sdkVersion"));
  }

  @Test
  public void permissionsAreCheckedBeforeAndAfterTheyAreGranted() throws Exception {
    // Before anything is granted, both permissions report "prompt".
    JSONObject before = call(activity, "AndroidPermissions", "checkPermissions", "{}").getJSONObject("data");
    assertEquals("prompt", before.getString("camera"));
    assertEquals("prompt", before.getString("microphone"));

    shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    JSONObject after = call(activity, "AndroidPermissions", "checkPermissions", "{}").getJSONObject("data");
    assertEquals("granted", after.getString("camera"));
    assertEquals("granted", after.getString("microphone"));

    // When both permissions are already granted, requestPermissions answers without asking the
    // system, so no request is recorded.
    JSONObject request = call(activity, "AndroidPermissions", "requestPermissions", "{}").getJSONObject("data");
    assertEquals("granted", request.getString("camera"));
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void requestPermissionsAsksTheSystemAndAnswersWithItsResult() throws Exception {
    // The answer to this id arrives only after the permission result is delivered.
    String id = send(activity, "AndroidPermissions", "requestPermissions", "{}");
    ShadowActivity.PermissionsRequest request = null;
    // The plugin posts the request from its own thread, so the test lets queued main-thread work
    // run and polls up to 500 × 10 ms.
    for (int i = 0; i < 500 && request == null; i++) {
      AppTestSupport.idle();
      request = shadowOf(activity).getLastRequestedPermission();
      Thread.sleep(10);
    }
    assertNotNull(request);
    assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));

    shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    // Builds results in the requested order, with only CAMERA granted; for example, [CAMERA,
    // RECORD_AUDIO] gives [GRANTED, DENIED].
    int[] results = new int[request.requestedPermissions.length];
    for (int i = 0; i < results.length; i++) {
      results[i] = Manifest.permission.CAMERA.equals(request.requestedPermissions[i])
          ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }
    // Delivers the system's callback by hand, which lets the pending plugin call answer.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

    JSONObject answer = awaitAnswer(activity, id).getJSONObject("data");
    assertEquals("granted", answer.getString("camera"));
    assertEquals("denied", answer.getString("microphone"));
  }

  @Test
  public void audioRoutesAreListedAndSelected() throws Exception {
    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    // Six devices collapse to four route ids: SCO and A2DP both become "bluetooth", and headphones
    // and headset both become "wired".
    shadowOf(audio).setOutputDevices(Arrays.asList(
        device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE),
        device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER),
        device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO),
        device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP),
        device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES),
        device(AudioDeviceInfo.TYPE_WIRED_HEADSET)));

    JSONArray routes = call(activity, "AudioRouting", "getAvailableRoutes", "{}")
        .getJSONObject("data").getJSONArray("routes");
    assertEquals(4, routes.length());
    assertEquals("earpiece", routes.getJSONObject(0).getString("id"));
    assertEquals("speaker", routes.getJSONObject(1).getString("id"));
    assertEquals("bluetooth", routes.getJSONObject(2).getString("id"));
    assertEquals("wired", routes.getJSONObject(3).getString("id"));

    // Choosing the speaker turns speakerphone on and puts audio into communication mode.
    call(activity, "AudioRouting", "setActiveRoute", "{\"routeId\":\"speaker\"}");
    assertTrue(audio.isSpeakerphoneOn());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertEquals("speaker", activeRoute());

    call(activity, "AudioRouting", "setActiveRoute", "{\"routeId\":\"earpiece\"}");
    assertFalse(audio.isSpeakerphoneOn());
    // With wired devices connected, selecting the earpiece is reported as the "wired" route.
    assertEquals("wired", activeRoute());
  }

  @Test
  public void setActiveRouteRejectsUnknownAndMissingIds() throws Exception {
    // An unknown id gets a general failure message, while a missing id gets a specific one.
    JSONObject unknown = call(activity, "AudioRouting", "setActiveRoute", "{\"routeId\":\"car\"}");
    assertFalse(unknown.getBoolean("success"));
    assertEquals("Failed to set audio route", unknown.getJSONObject("error").getString("message"));

    JSONObject missing = call(activity, "AudioRouting", "setActiveRoute", "{}");
    assertFalse(missing.getBoolean("success"));
    assertEquals("routeId is required", missing.getJSONObject("error").getString("message"));
  }

  @Test
  public void callAudioSessionRestoresTheEarlierState() throws Exception {
    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    // This mode, speaker and mute state is what stopCallAudioSession is expected to restore.
    audio.setMode(AudioManager.MODE_NORMAL);
    audio.setSpeakerphoneOn(true);
    audio.setMicrophoneMute(true);

    // A start on an unknown route fails after the mode has switched; later starts keep the state
    // from before it.
    assertFalse(call(activity, "AudioRouting", "startCallAudioSession", "{\"routeId\":\"car\"}")
        .getBoolean("success"));
    // The route id is trimmed, so " earpiece " selects "earpiece"; starting a session also unmutes
    // the microphone.
    JSONObject started = call(activity, "AudioRouting", "startCallAudioSession", "{\"routeId\":\" earpiece \"}");
    assertEquals("earpiece", started.getJSONObject("data").getString("routeId"));
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertFalse(audio.isSpeakerphoneOn());
    assertFalse(audio.isMicrophoneMute());

    // A second start keeps the first snapshot.
    call(activity, "AudioRouting", "startCallAudioSession", "{\"routeId\":\"speaker\"}");
    call(activity, "AudioRouting", "stopCallAudioSession", "{}");
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertTrue(audio.isSpeakerphoneOn());
    assertTrue(audio.isMicrophoneMute());
  }

  @Test
  public void headsetPlugSendsAudioRouteChanged() throws Exception {
    // The listener's call id receives later events, not a single answer.
    String listener = send(activity, "AudioRouting", "addListener", "{\"eventName\":\"audioRouteChanged\"}");
    activeRoute(); // the plugin thread has taken the listener once this answers
    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    audio.setSpeakerphoneOn(true);

    // Any headset plug broadcast triggers an event; since speakerphone is on and no devices were
    // set, the reported route is "speaker".
    app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));

    JSONObject event = awaitAnswer(activity, listener);
    assertEquals("speaker", event.getJSONObject("data").getString("activeRoute"));
  }

  @Test
  public void screensaverStatusFollowsTheSelectedDream() throws Exception {
    // The screensaver is available but not selected while no dream component is set.
    JSONObject none = call(activity, "Screensaver", "status", "{}").getJSONObject("data");
    assertTrue(none.getBoolean("available"));
    assertFalse(none.getBoolean("selected"));

    // Writing this app's SlideshowDreamService into the secure setting is what marks it as
    // selected.
    Settings.Secure.putString(app().getContentResolver(), "screensaver_components",
        new ComponentName(app(), SlideshowDreamService.class).flattenToString());
    JSONObject mine = call(activity, "Screensaver", "status", "{}").getJSONObject("data");
    assertTrue(mine.getBoolean("selected"));
  }

  @Test
  public void openSettingsReachesTheScreensaverSettings() throws Exception {
    // Without activity checking, Robolectric lets the dream-settings intent start.
    assertTrue(call(activity, "Screensaver", "openSettings", "{}").getBoolean("success"));
    assertEquals(Settings.ACTION_DREAM_SETTINGS,
        shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void openSettingsFallsBackToDisplaySettingsThenRejects() throws Exception {
    // Starting an intent that no activity resolves now fails, so both the dream-settings and
    // display-settings targets are missing and the call is rejected.
    shadowOf(app()).checkActivities(true);
    JSONObject neither = call(activity, "Screensaver", "openSettings", "{}");
    assertFalse(neither.getBoolean("success"));
    assertEquals("This device has no screensaver settings.",
        neither.getJSONObject("error").getString("message"));

    ComponentName display = new ComponentName("com.android.settings", "DisplaySettings");
    shadowOf(app().getPackageManager()).addActivityIfNotPresent(display);
    IntentFilter filter = new IntentFilter(Settings.ACTION_DISPLAY_SETTINGS);
    // The DEFAULT category is required for an implicit startActivity to match this filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app().getPackageManager()).addIntentFilterForActivity(display, filter);
    assertTrue(call(activity, "Screensaver", "openSettings", "{}").getBoolean("success"));
    assertEquals(Settings.ACTION_DISPLAY_SETTINGS,
        shadowOf(activity).getNextStartedActivity().getAction());
  }

  /**
   * Returns the routeId that getActiveRoute reports.
   */
  private String activeRoute() throws Exception {
    return call(activity, "AudioRouting", "getActiveRoute", "{}").getJSONObject("data").getString("routeId");
  }

  /**
   * Builds an output device with only its type set; the type alone is what decides the route.
   */
  private static AudioDeviceInfo device(int type) {
    return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
  }
}
