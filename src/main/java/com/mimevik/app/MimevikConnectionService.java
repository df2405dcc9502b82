/*
 * Bridges the app's calls into Android Telecom as self-managed connections. The static entry
 * points ask TelecomManager to add an incoming call or place an outgoing one. Telecom then calls
 * onCreateIncomingConnection or onCreateOutgoingConnection, which build a MimevikConnection and
 * store it in sConnection, so the later static calls setActive and disconnectCurrent can reach it
 * on the main looper. The deep link travels in the request extras under "deepLinkUrl".
 * sLocalDisconnect marks a disconnect started by the app.
 */
package com.mimevik.app;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

public class MimevikConnectionService extends ConnectionService {
  private static final String TAG = "MimevikConnectionService";
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static volatile MimevikConnection sConnection;
  private static volatile boolean sLocalDisconnect;

  public static void addIncomingCall(Context context, String deepLinkUrl) {
    // Below API 26 (O) the method returns without registering anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    try {
      TelecomManager telecom = context.getSystemService(TelecomManager.class);
      if (telecom == null) return;
      Bundle extras = new Bundle();
      extras.putParcelable(
          TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
          MimevikPhoneAccount.handle(context)
      );
      // A blank or null link adds neither extra, so extraDeepLink falls back to
      // request.getAddress(). Otherwise the link goes both as the incoming address and as a plain
      // string, and extraDeepLink prefers the string.
      if (deepLinkUrl != null && !deepLinkUrl.trim().isEmpty()) {
        extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.parse(deepLinkUrl));
        extras.putString("deepLinkUrl", deepLinkUrl);
      }
      telecom.addNewIncomingCall(
          MimevikPhoneAccount.handle(context),
          extras
      );
      Log.i(TAG, "addNewIncomingCall deepLink=" + deepLinkUrl);
    } catch (Exception error) {
      Log.w(TAG, "addNewIncomingCall failed; using notification fallback", error);
    }
  }

  public static void addOutgoingCall(Context context, String deepLinkUrl) {
    // While a connection exists, no second call is placed; the existing one is made active
    // asynchronously instead.
    if (sConnection != null) {
      setActive();
      return;
    }
    try {
      TelecomManager telecom = context.getSystemService(TelecomManager.class);
      if (telecom == null) return;
      Uri address = deepLinkUrl != null && !deepLinkUrl.trim().isEmpty()
          ? Uri.parse(deepLinkUrl)
          : Uri.parse("mimevik://call");
      Bundle extras = new Bundle();
      extras.putParcelable(
          TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
          MimevikPhoneAccount.handle(context)
      );
      extras.putString("deepLinkUrl", deepLinkUrl);
      telecom.placeCall(address, extras);
      Log.i(TAG, "placeCall deepLink=" + deepLinkUrl);
    } catch (Exception error) {
      Log.w(TAG, "placeCall failed; continuing without Telecom outgoing Connection", error);
    }
  }

  /**
   * Runs on the main looper and is a no-op if no connection exists when the post runs.
   */
  public static void setActive() {
    MAIN.post(() -> {
      MimevikConnection connection = sConnection;
      if (connection != null) connection.setActive();
    });
  }

  /**
   * disconnectCode is a DisconnectCause code, such as DisconnectCause.LOCAL.
   */
  public static void disconnectCurrent(int disconnectCode) {
    MAIN.post(() -> {
      MimevikConnection connection = sConnection;
      if (connection == null) return;
      // Set before setDisconnected and destroy, so an onDisconnect arriving meanwhile only clears
      // sConnection. The finally block resets both fields even if disconnecting throws.
      sLocalDisconnect = true;
      try {
        connection.setDisconnected(new DisconnectCause(disconnectCode));
        connection.destroy();
      } catch (Exception error) {
        Log.w(TAG, "Failed to disconnect Telecom Connection", error);
      } finally {
        sConnection = null;
        sLocalDisconnect = false;
      }
    });
  }

  @Override
  public Connection onCreateIncomingConnection(
      PhoneAccountHandle connectionManagerPhoneAccount,
      ConnectionRequest request) {
    String deepLinkUrl = extraDeepLink(request);
    Log.i(TAG, "onCreateIncomingConnection deepLink=" + deepLinkUrl);
    MimevikConnection connection = new MimevikConnection(deepLinkUrl);
    // Replaces any previous connection without disconnecting it.
    sConnection = connection;
    connection.setInitializing();
    connection.setRinging();
    return connection;
  }

  @Override
  public Connection onCreateOutgoingConnection(
      PhoneAccountHandle connectionManagerPhoneAccount,
      ConnectionRequest request) {
    String deepLinkUrl = extraDeepLink(request);
    Log.i(TAG, "onCreateOutgoingConnection deepLink=" + deepLinkUrl);
    MimevikConnection connection = new MimevikConnection(deepLinkUrl);
    sConnection = connection;
    // An outgoing connection goes from dialing to active at once, with no wait for a remote
    // answer.
    connection.setInitializing();
    connection.setDialing();
    connection.setActive();
    return connection;
  }

  private static String extraDeepLink(ConnectionRequest request) {
    if (request == null || request.getExtras() == null) return null;
    String explicit = request.getExtras().getString("deepLinkUrl");
    if (explicit != null && !explicit.trim().isEmpty()) return explicit.trim();
    Uri address = request.getAddress();
    return address == null ? null : address.toString();
  }

  /**
   * A non-static inner class, so the callbacks can use the service's getApplicationContext and
   * startActivity.
   */
  private final class MimevikConnection extends Connection {
    private final String deepLinkUrl;

    MimevikConnection(String deepLinkUrl) {
      this.deepLinkUrl = deepLinkUrl;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        setConnectionProperties(PROPERTY_SELF_MANAGED);
      }
      setAudioModeIsVoip(true);
      if (deepLinkUrl != null && !deepLinkUrl.trim().isEmpty()) {
        setAddress(Uri.parse(deepLinkUrl), TelecomManager.PRESENTATION_ALLOWED);
      }
      setCallerDisplayName(
          CallForegroundService.callNotificationTitle(deepLinkUrl),
          TelecomManager.PRESENTATION_ALLOWED
      );
    }

    @Override
    public void onAnswer() {
      Log.i(TAG, "Telecom onAnswer");
      // The connection becomes active before the activity launch, so a failed launch is only
      // logged and the call stays active.
      setActive();
      CallForegroundService.requestEnterInCall(
          getApplicationContext(),
          "telecom.answer",
          deepLinkUrl
      );
      try {
        startActivity(CallForegroundService.createLaunchIntent(
            getApplicationContext(),
            deepLinkUrl,
            true
        ));
      } catch (Exception error) {
        Log.w(TAG, "Failed to launch MainActivity on Telecom answer", error);
      }
    }

    @Override
    public void onReject() {
      Log.i(TAG, "Telecom onReject");
      CallForegroundService.requestStop(
          getApplicationContext(),
          "telecom.reject",
          deepLinkUrl
      );
      setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
      destroy();
      // Clears the static only if it still points here, so a newer connection is not dropped.
      if (sConnection == this) sConnection = null;
    }

    @Override
    public void onDisconnect() {
      Log.i(TAG, "Telecom onDisconnect");
      // disconnectCurrent already calls setDisconnected and destroy, so this only clears the
      // reference.
      if (sLocalDisconnect) {
        sConnection = null;
        return;
      }
      if (CallForegroundService.isAlive()) {
        CallForegroundService.requestStop(
            getApplicationContext(),
            "telecom.disconnect",
            deepLinkUrl
        );
      }
      setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
      destroy();
      if (sConnection == this) sConnection = null;
    }

    @Override
    public void onAbort() {
      // An abort is handled as a rejection, giving DisconnectCause.REJECTED.
      onReject();
    }
  }
}
