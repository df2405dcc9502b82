package com.mimevik.app;

import android.graphics.Color;
import android.net.Uri;
import android.service.dreams.DreamService;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The app's screensaver. It loads the app's /screensaver?dream=1 route in a
 * locked-down WebView and leaves the slideshow itself to that page.
 */
public class SlideshowDreamService extends DreamService {
  private static final String TAG = "SlideshowDream";
  /**
   * Used when the bundled config has no https server.url.
   */
  private static final String DEFAULT_ORIGIN = "https://app.kiosk.example";

  private WebView webView;

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Non-interactive, full-screen display.
    setInteractive(false);
    setFullscreen(true);
    // Keep the screen at full brightness while dreaming.
    setScreenBright(true);

    webView = new WebView(this);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    // An https page may not pull in http resources.
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    webView.setBackgroundColor(Color.BLACK);

    final String origin = appOrigin();
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri target = request.getUrl();
        Uri home = Uri.parse(origin);
        // Keep every navigation on the origin host. This blocks links,
        // redirects, and any accidental navigation away from the slideshow.
        return target == null
            || home.getHost() == null
            || !home.getHost().equalsIgnoreCase(target.getHost());
      }
    });
    setContentView(webView);
  }

  @Override
  public void onDreamingStarted() {
    super.onDreamingStarted();
    // Load once per dream session.
    if (webView != null) {
      // The origin is re-read from assets each session.
      webView.loadUrl(appOrigin() + "/screensaver?dream=1");
    }
  }

  @Override
  public void onDreamingStopped() {
    super.onDreamingStopped();
    // Stop page work until the next dream session reloads the route.
    if (webView != null) {
      // loadUrl does not go through shouldOverrideUrlLoading, so the host check does not block
      // this.
      webView.loadUrl("about:blank");
    }
  }

  @Override
  public void onDetachedFromWindow() {
    if (webView != null) {
      webView.stopLoading();
      webView.destroy();
      // Nulled so later dream callbacks skip the destroyed view.
      webView = null;
    }
    super.onDetachedFromWindow();
  }

  /** The https server.url from the bundled Capacitor config, or the default origin. */
  private String appOrigin() {
    try (InputStream in = getAssets().open("capacitor.config.json")) {
      // The asset is read with a single read sized by available(). Math.max covers a -1 result on
      // an empty file.
      byte[] bytes = new byte[in.available()];
      int n = in.read(bytes);
      JSONObject config = new JSONObject(new String(bytes, 0, Math.max(0, n),
          StandardCharsets.UTF_8));
      JSONObject server = config.optJSONObject("server");
      String url = server != null ? server.optString("url", "") : "";
      if (url.startsWith("https://")) return url.replaceAll("/+$", "");
    } catch (Exception ex) {
      Log.w(TAG, "Could not read the app address; using the default", ex);
    }
    return DEFAULT_ORIGIN;
  }
}
