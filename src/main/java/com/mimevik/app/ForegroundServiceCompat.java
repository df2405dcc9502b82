/*
 * Promotes a service to the foreground. It tries each requested foreground-service type in the
 * given order, skipping types the running release does not know, then falls back to the untyped
 * call. It returns true on the first success and false only when the untyped call also throws.
 */
package com.mimevik.app;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

final class ForegroundServiceCompat {
  private ForegroundServiceCompat() {}

  /**
   * Order in preferredTypes is priority. Example: with (MICROPHONE, SPECIAL_USE) on Android 11,
   * MICROPHONE is tried first; if it throws, SPECIAL_USE is skipped as unsupported and the untyped
   * call follows. An empty array goes straight to the untyped call.
   */
  static boolean startForegroundWithFallbacks(
      Service service,
      int notificationId,
      Notification notification,
      String logTag,
      int... preferredTypes
  ) {
    // Below Android Q the typed startForeground overload is unavailable, so only the untyped call
    // is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      for (int type : preferredTypes) {
        if (!isTypeSupported(type)) {
          continue;
        }

        try {
          service.startForeground(notificationId, notification, type);
          Log.i(logTag, "startForeground succeeded with type=" + type);
          return true;
        } catch (Exception error) {
          Log.w(logTag, "startForeground failed for type=" + type, error);
        }
      }
    }

    try {
      service.startForeground(notificationId, notification);
      Log.i(logTag, "startForeground succeeded without explicit type");
      return true;
    } catch (Exception error) {
      Log.e(logTag, "startForeground failed for all fallbacks", error);
      return false;
    }
  }

  // Types added after Q are only used on releases that know them.
  private static boolean isTypeSupported(int type) {
    if (type == ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    if (type == ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE) {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    if (type == ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE) {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    // Any type not listed above is tried without a release check.
    return true;
  }
}
