/*
 * Shows the incoming-call screen. On creation and on each new intent it wakes the screen and lifts
 * the keyguard. It keeps the call's deep link from the "deepLinkUrl" extra. Answer or decline
 * first notifies CallForegroundService with the unmodified link, then appends a marker query
 * parameter, hands the link to MainActivity and finishes. An ACTION_DISMISS broadcast also
 * finishes it. Back presses are ignored, so only these paths close the screen.
 */
package com.mimevik.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

/**
 * Activity that displays when an incoming call is received.
 * Turns on the screen, shows call UI, and allows answer/decline.
 */
public class IncomingCallActivity extends Activity {
  private static final String TAG = "IncomingCallActivity";
  public static final String ACTION_DISMISS = "com.mimevik.app.INCOMING_CALL_DISMISS";

  private String deepLink;
  /**
   * Finishes on any dismiss broadcast; the "deepLinkUrl" extra a sender may attach is not compared
   * with this screen's link.
   */
  private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.i(TAG, "Dismiss broadcast received, finishing incoming call UI");
      finish();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Wake and keyguard settings are applied before the layout is inflated.
    turnScreenOnAndKeyguardOff();

    setContentView(R.layout.activity_incoming_call);

    // A missing intent or extra leaves deepLink null, which later forwards a plain MainActivity
    // launch with no data.
    deepLink = getIntent() != null
      ? getIntent().getStringExtra("deepLinkUrl")
      : null;

    Log.i(TAG, "onCreate with deepLink: " + deepLink);
    setupButtons();

    IntentFilter dismissFilter = new IntentFilter(ACTION_DISMISS);
    // From Android 13 the receiver is registered as not exported, so only broadcasts from this app
    // reach it; older releases use the overload without flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(dismissReceiver, dismissFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(dismissReceiver, dismissFilter);
    }
  }

  @Override
  protected void onDestroy() {
    // unregisterReceiver throws if the receiver was never registered, for example when onCreate
    // failed earlier, so the error is swallowed to let destruction finish.
    try {
      unregisterReceiver(dismissReceiver);
    } catch (Exception ignored) {}
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The stored intent and deepLink are replaced, so the existing button listeners act on the
    // newest call's link.
    setIntent(intent);

    deepLink = intent != null
      ? intent.getStringExtra("deepLinkUrl")
      : null;
    Log.i(TAG, "onNewIntent with deepLink: " + deepLink);
    turnScreenOnAndKeyguardOff();
  }

  private void setupButtons() {
    View answerButton = findViewById(R.id.answerButton);
    View declineButton = findViewById(R.id.declineButton);

    // A layout without either button leaves that action unavailable rather than crashing.
    if (answerButton != null) {
      answerButton.setOnClickListener(v -> {
        Log.i(TAG, "Answer button clicked");
        answerCall();
      });
    }

    if (declineButton != null) {
      declineButton.setOnClickListener(v -> {
        Log.i(TAG, "Decline button clicked");
        declineCall();
      });
    }
  }

  /**
   * The service receives the link before "answer=1" is appended; only MainActivity sees the marked
   * link.
   */
  private void answerCall() {
    CallForegroundService.requestEnterInCall(
      this,
      "incomingActivity.answer",
      deepLink
    );

    deepLink = CallDeepLinkBuilder.appendQueryParameter(deepLink, "answer", "1");
    forwardToMain();
  }

  /**
   * As with answering, the stop request uses the link before "decline=1" is appended.
   */
  private void declineCall() {
    CallForegroundService.requestStop(
      this,
      "incomingActivity.decline",
      deepLink
    );

    deepLink = CallDeepLinkBuilder.appendQueryParameter(deepLink, "decline", "1");

    Log.i(TAG, "Call declined, forwarding to MainActivity");
    forwardToMain();
  }

  private void forwardToMain() {
    Log.i(TAG, "Forwarding to MainActivity with deepLink: " + deepLink);

    Intent mainIntent;
    // With a null or empty link, MainActivity is started without ACTION_VIEW or data, though the
    // extras are still attached.
    if (deepLink != null && !deepLink.isEmpty()) {
      mainIntent = new Intent(this, MainActivity.class);
      mainIntent.setAction(Intent.ACTION_VIEW);
      mainIntent.setData(Uri.parse(deepLink));
    } else {
      mainIntent = new Intent(this, MainActivity.class);
    }

    // NO_USER_ACTION keeps this automatic hand-off from triggering the current foreground
    // activity's user-leave hint.
    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    mainIntent.putExtra("type", "incoming_call");
    mainIntent.putExtra("deepLinkUrl", deepLink);
    mainIntent.putExtra("fromIncomingCallActivity", true);

    // The screen finishes whether or not MainActivity started, so a failed hand-off still closes
    // it.
    try {
      startActivity(mainIntent);
      Log.i(TAG, "Started MainActivity, finishing IncomingCallActivity");
      finish();
    } catch (Exception e) {
      Log.w(TAG, "Failed to forward to MainActivity", e);
      finish();
    }
  }

  private void turnScreenOnAndKeyguardOff() {
    try {
      // The O_MR1 activity methods and the window flags are both applied, so older releases rely
      // on the flags alone.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true);
        setTurnScreenOn(true);
      }

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
          | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
          | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
          | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
          | WindowManager.LayoutParams.FLAG_FULLSCREEN);

      Log.i(TAG, "Applied window flags for screen wake");

      KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
      if (km != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // The dismiss request has no callback, so its outcome is not observed.
          km.requestDismissKeyguard(this, null);
        }
      }

      Log.i(TAG, "Applied screen-on and keyguard-off flags");
    } catch (Exception e) {
      Log.w(TAG, "Failed to turn screen on", e);
    }
  }

  @Override
  public void onBackPressed() {
    Log.i(TAG, "Back press ignored on incoming call screen");
  }
}
