package com.mimevik.app;

import android.app.NotificationManager;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNotificationManager;

/** Device answers that Robolectric's own shadows leave out. */
final class TestShadows {
  private TestShadows() {}

  /** Takes 16-bit PCM into a static track, so the track can play as on a device. */
  @Implements(AudioTrack.class)
  public static class StaticPcmAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(
        short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
      return sizeInShorts;
    }
  }

  /** The user has allowed full-screen intents. */
  @Implements(NotificationManager.class)
  public static class FullScreenAllowed extends ShadowNotificationManager {
    @Implementation
    protected boolean canUseFullScreenIntent() {
      return true;
    }
  }
}
