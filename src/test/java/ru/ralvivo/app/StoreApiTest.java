package ru.ralvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StoreApiTest extends StoreTest {
  private MainActivity.Bridge page() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // After this settle the start-up registration counts as 1, which the registration totals
    // asserted below build on.
    settle();
    return (MainActivity.Bridge) shadowOf(MainActivityTest.web(activity))
        .getJavascriptInterface("VampApp");
  }

  @Test
  public void signInBindsTheDeviceAndSignOutClearsIt() throws Exception {
    MainActivity.Bridge page = page();
    page.updateAccount("tok", 5);
    settle();
    assertEquals("bind", device().getString("account_action"));
    assertEquals("tok", device().getString("account"));
    assertEquals(5, prefs("vamp_push").getInt("account_id", 0));
    page.updateAccount("tok", 5);
    settle();
    // Still 2, the start-up registration plus the bind, because repeating the same token and
    // account id sends nothing new.
    assertEquals(2, device().getInt("registrations"));
    page.updateAccount("", 0);
    settle();
    assertEquals("clear", device().getString("account_action"));
    assertEquals("", device().getString("account"));
  }

  @Test
  public void pageReadsPushStateAndTurnsNewsOnAndOff() throws Exception {
    MainActivity.Bridge page = page();
    assertEquals(CONNECTED, page.pushState());
    page.setNews(true);
    settle();
    assertTrue(prefs("vamp_saved").getBoolean("news", false));
    assertTrue(device().getBoolean("news"));
    page.setNews(false);
    settle();
    assertFalse(device().getBoolean("news"));
    // 3 counts the start-up registration plus one for each setNews call.
    assertEquals(3, device().getInt("registrations"));
  }

  @Test
  public void refusedRegistrationLeavesTheFailureState() throws Exception {
    page();
    prefs("vamp_push").edit().putString("device_secret", "other").apply();
    app().refreshRegistration();
    settle();
    assertEquals("Фоновые уведомления пока недоступны. Магазин и оформление заказов работают.",
        app().pushState());
  }

  @Test
  public void storeHttpRules() throws Exception {
    for (String path : new String[] {"mobile-app/config.json", "//other.example/x"}) {
      // Neither a path without a leading slash nor the protocol-relative "//other.example/x" is
      // accepted, and both throw before any request is made.
      assertThrows(IllegalArgumentException.class, () -> StoreHttp.request(path, "GET", null, null));
    }
    StoreHttp.Reply refused = StoreHttp.request("/mobile-push/devices", "POST", null, new JSONObject());
    assertEquals(400, refused.status);
    assertFalse(refused.ok() || refused.object().getBoolean("ok"));

    server.http.createContext("/moved", exchange -> {
      exchange.getResponseHeaders().set("Location", "/mobile-app/config.json");
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    // The redirect is not followed: the 302 itself comes back.
    assertEquals(302, StoreHttp.request("/moved", "GET", null, null).status);

    server.http.createContext("/large", exchange -> {
      // One byte past 8 MiB (8388608); StoreHttp must refuse it with an IOException.
      exchange.sendResponseHeaders(200, 8388609);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(new byte[8388609]);
      } catch (IOException closedByClient) {
      }
    });
    assertThrows(IOException.class, () -> StoreHttp.request("/large", "GET", null, null));
  }
}
