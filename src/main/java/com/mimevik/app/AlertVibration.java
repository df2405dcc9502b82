package com.mimevik.app;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

/** The repeating vibration that the ringing services share. */
final class AlertVibration {
    private AlertVibration() {}

    /**
     * Starts the pattern, repeated until the returned vibrator is cancelled. Returns null when the
     * device has no vibrator service; failures are only logged.
     */
    static Vibrator start(Context context, long[] pattern, String logTag) {
        Vibrator vibrator = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = manager != null ? manager.getDefaultVibrator() : null;
            } else {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }

            if (vibrator == null || !vibrator.hasVibrator()) return vibrator;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole pattern until cancel.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        } catch (Exception e) {
            Log.w(logTag, "Failed to start vibration", e);
        }
        return vibrator;
    }
}
