/*
 * Starts AppWarmupService through ContextCompat.startForegroundService whenever a broadcast
 * reaches this receiver, so that service has to enter the foreground soon after it starts.
 */
package com.mimevik.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Starts AppWarmupService when the device has booted.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    ContextCompat.startForegroundService(context, new Intent(context, AppWarmupService.class));
  }
}
