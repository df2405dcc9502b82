package com.mimevik.app;

import android.app.Notification;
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

  /** The user has allowed full-screen intents; a test may make posting fail as the platform can. */
  @Implements(NotificationManager.class)
  public static class FullScreenAllowed extends ShadowNotificationManager {
    static RuntimeException postingFailure;

    @Implementation
    protected boolean canUseFullScreenIntent() {
      return true;
    }

    @Implementation
    @Override
    protected void notify(int id, Notification notification) {
      if (postingFailure != null) throw postingFailure;
      super.notify(id, notification);
    }
  }
}
