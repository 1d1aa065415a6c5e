/*
 * Drives MainActivity under Robolectric and reads outcomes from the WebView's shadow: the last URL
 * loaded and the WebViewClient that decides navigation. MessagingTest and StoreApiTest reuse the
 * static helpers tap, web and shown to build notification intents and reach the view. The tests
 * cover which page a launch or a new intent shows, and which links stay in the view, go to another
 * app or are dropped. They also cover the Telegram-to-t.me fallback when only a browser is
 * installed. The last test checks that the POST_NOTIFICATIONS request's answer re-registers the
 * device.
 */
package ru.ralvivo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MainActivityTest extends StoreTest {
  static Intent tap(String type, String id) {
    return new Intent().putExtra("target_type", type).putExtra("target_id", id);
  }

  static WebView web(MainActivity activity) {
    // The cast relies on setContentView(web) making the WebView the only child of the content
    // frame.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static String shown(MainActivity activity) {
    return shadowOf(web(activity)).getLastLoadedUrl();
  }

  @Test
  public void showsHomeOrTappedProduct() {
    // MessagingTest launches a product notification's own intent.
    ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(NavigationPolicy.HOME, shown(launch.get()));
    assertEquals(NavigationPolicy.HOME,
        shown(Robolectric.buildActivity(MainActivity.class, tap("product", "007")).setup().get()));
    // newIntent delivers through onNewIntent to the running activity, so the same WebView loads
    // product/9.
    launch.newIntent(tap("product", "9"));
    assertEquals(NavigationPolicy.HOME + "product/9", shown(launch.get()));
  }

  @Test
  public void storeLinksStayAndOthersGoToAnotherAppOrNowhere() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = web(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    ShadowActivity started = shadowOf(activity);
    // Clears whatever setup started, so getNextStartedActivity below sees only activities started
    // for these links.
    started.clearNextStartedActivities();
    // false means the WebView loads the canonical store URL itself and nothing is started.
    assertFalse(client.shouldOverrideUrlLoading(web, NavigationPolicy.HOME + "cart"));
    assertTrue(client.shouldOverrideUrlLoading(web, "https://storefront.example/x"));
    assertEquals("https://www.storefront.example/x", shadowOf(web).getLastLoadedUrl());
    for (String url : new String[] {"https://example.org/a", "tel:+70000000000"}) {
      assertTrue(client.shouldOverrideUrlLoading(web, url));
      Intent intent = started.getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      assertEquals(url, intent.getDataString());
    }
    for (String url : new String[] {"javascript:alert(1)", "http://www.storefront.example/",
        "https://user@www.storefront.example/"}) {
      assertTrue(client.shouldOverrideUrlLoading(web, url));
      // Dropped links start nothing, and the assertion after the loop shows the WebView didn't
      // load them either.
      assertNull(started.getNextStartedActivity());
    }
    assertEquals("https://www.storefront.example/x", shadowOf(web).getLastLoadedUrl());

    // No app takes tg: links here; a browser takes the t.me fallback.
    shadowOf(activity.getApplication()).checkActivities(true);
    ComponentName browser = new ComponentName("org.example.browser", "Browser");
    IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
    https.addCategory(Intent.CATEGORY_DEFAULT);
    https.addDataScheme("https");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
    // The browser takes any https VIEW intent with the default category, so the t.me address
    // resolves while the tg: link finds no app.
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, https);
    assertTrue(client.shouldOverrideUrlLoading(web, "tg://resolve?domain=demo_shop"));
    assertEquals("https://t.me/demo_shop", started.getNextStartedActivity().getDataString());
  }

  @Test
  public void notificationPermissionIsAskedAndTheAnswerRegistersAgain() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked);
    settle();
    // Before the grant, the registration made at start reports notifications as disabled.
    assertFalse(device().getBoolean("notifications_enabled"));
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The activity ignores these arguments. Only the grant made through the shadow changes what
    // the re-registration reports.
    activity.onRequestPermissionsResult(1, asked, new int[] {0});
    settle();
    assertTrue(device().getBoolean("notifications_enabled"));
  }
}
