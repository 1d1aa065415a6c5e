/*
 * Hosts the store in one WebView that opens either the home page or the product named by a
 * notification's target extras, both on launch and on each later intent. On Android 13 and later
 * it asks for POST_NOTIFICATIONS, and whatever the answer, VampApplication refreshes the push
 * registration. StoreClient keeps store links inside the view, in NavigationPolicy's canonical
 * form. It hands links that the policy allows to other apps and retries Telegram links through
 * their fallback address. Bridge is exposed to page scripts as VampApp, and each call goes to
 * VampApplication.
 */
package ru.ralvivo.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
  /**
   * Created in onCreate before the first open() call; open() and StoreClient both rely on it being
   * set.
   */
  private WebView web;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new StoreClient());
    web.addJavascriptInterface(new Bridge(), "VampApp");
    setContentView(web);
    open(getIntent());
    // The registration carries notifications_enabled, so the answer registers again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent makes a later getIntent() return this tap rather than the launch
    // intent.
    setIntent(intent);
    open(intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    // The request code, permissions and results are never read, so a grant, a refusal or a
    // dismissed dialog all lead to the same refresh.
    application().refreshRegistration();
  }

  /** Loads a notification's product page, or the store's home page. */
  private void open(Intent intent) {
    String product = NavigationPolicy.productTarget(intent.getStringExtra("target_type"),
        intent.getStringExtra("target_id"));
    // For example, target_type "product" with target_id "9" loads HOME + "product/9". When
    // productTarget returns null, as the tests show for "007" or for type "orders", the home page
    // loads.
    web.loadUrl(product == null ? NavigationPolicy.HOME : NavigationPolicy.HOME + "product/" + product);
  }

  private VampApplication application() {
    return (VampApplication) getApplication();
  }

  private final class StoreClient extends WebViewClient {
    /**
     * Store pages stay in the WebView at their canonical form; links that may leave the app go to
     * another app, and nothing else is opened.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (NavigationPolicy.isStore(url)) {
        String canonical = NavigationPolicy.canonicalStore(url);
        if (canonical.equals(url)) return false;
        view.loadUrl(canonical);
        return true;
      }
      // Returning true with nothing started drops the link entirely, so the WebView doesn't load
      // javascript: or http store URLs either.
      if (!NavigationPolicy.mayOpenExternally(url)) return true;
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (ActivityNotFoundException exception) {
        String fallback = NavigationPolicy.telegramFallback(url);
        if (fallback != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
      }
      return true;
    }
  }

  /** The store pages' bridge, named VampApp in JavaScript. */
  final class Bridge {
    /** An empty token reports sign-out. */
    @JavascriptInterface
    public void updateAccount(String token, int accountId) {
      // JavascriptInterface methods run on a WebView background thread, not the main thread, so
      // this only passes the values on and touches no view.
      application().updateAccount(token, accountId);
    }

    @JavascriptInterface
    public String pushState() {
      return application().pushState();
    }

    @JavascriptInterface
    public void setNews(boolean news) {
      // apply() updates the in-memory preferences at once and writes to disk later, so a read of
      // "news" made during the refresh below already sees the new value.
      getSharedPreferences("vamp_saved", MODE_PRIVATE).edit().putBoolean("news", news).apply();
      application().refreshRegistration();
    }
  }
}
