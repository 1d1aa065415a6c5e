package ru.ralvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MessagingTest extends StoreTest {
  private VampMessagingService service;
  private NotificationManager manager;
  private ShadowNotificationManager shown;

  @Before
  public void createService() {
    service = Robolectric.buildService(VampMessagingService.class).create().get();
    manager = app().getSystemService(NotificationManager.class);
    shown = shadowOf(manager);
    // Granted before every test, because messageRules shows that nothing more is posted once the
    // permission is denied.
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  /** Delivers a message built from key, value pairs. */
  private void deliver(String... pairs) {
    Map<String, String> data = new HashMap<>();
    // Pairs must come in an even count, since an odd count makes pairs[i + 1] throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
    service.onMessageReceived(new RemoteMessage(data));
  }

  private void product(String eventId) {
    deliver("type", "product", "event_id", eventId, "title", "Новинка", "body", "Текст",
        "product_id", "42");
  }

  @Test
  public void productNewsShowsOnlyWhileNewsIsOnAndItsTapOpensTheProduct() {
    product("p1");
    // The news flag is unset here. The same "p1" then shows below, so a message dropped for that
    // reason is not recorded as shown.
    assertEquals(0, shown.size());
    prefs("vamp_saved").edit().putBoolean("news", true).apply();
    product("p1");
    Notification notification = shown.getAllNotifications().get(0);
    assertEquals(AppNotifications.PRODUCTS, notification.getChannelId());
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("product", tap.getStringExtra("target_type"));
    assertEquals("42", tap.getStringExtra("target_id"));
    assertEquals(NavigationPolicy.HOME + "product/42", MainActivityTest.shown(
        Robolectric.buildActivity(MainActivity.class, tap).setup().get()));
  }

  @Test
  public void orderUpdatesShowOnlyForTheStoredAccountWithAPublicVersion() {
    String[] order = {"type", "orders", "event_id", "o1", "title", "Заказ", "body", "Оплачен",
        "account_id", "5", "order_id", "77"};
    deliver(order);
    prefs("vamp_push").edit().putInt("account_id", 6).apply();
    // The first delivery finds no stored account_id, and the second finds 6 against the message's
    // 5, so neither shows.
    deliver(order);
    assertEquals(0, shown.size());
    prefs("vamp_push").edit().putInt("account_id", 5).apply();
    deliver(order);
    Notification notification = shown.getAllNotifications().get(0);
    assertEquals(AppNotifications.ORDERS, notification.getChannelId());
    assertEquals(Notification.VISIBILITY_PRIVATE, notification.visibility);
    assertNotNull(notification.publicVersion);
  }

  @Test
  public void messageRules() {
    prefs("vamp_saved").edit().putBoolean("news", true).apply();
    prefs("vamp_push").edit().putInt("account_id", 5).apply();
    // Each of these six lacks title, body or event_id, or carries a 161-character event id, a
    // 181-character title or a 2001-character body. None of them is shown.
    deliver("type", "product", "event_id", "e", "body", "Текст");
    deliver("type", "product", "event_id", "e", "title", "Новинка");
    deliver("type", "product", "title", "Новинка", "body", "Текст");
    product("e".repeat(161));
    deliver("type", "product", "event_id", "e", "title", "t".repeat(181), "body", "Текст");
    deliver("type", "product", "event_id", "e", "title", "Новинка", "body", "b".repeat(2001));
    assertEquals(0, shown.size());
    product("e".repeat(160));
    // cancelAll clears what is displayed but not the record of shown events, so the repeat below
    // stays hidden.
    manager.cancelAll();
    product("e".repeat(160));
    assertEquals(0, shown.size());
    // The same 160-character event id still shows as an order, so having shown it for a product
    // doesn't block an order message.
    deliver("type", "orders", "event_id", "e".repeat(160), "title", "Заказ", "body", "Оплачен",
        "account_id", "5");
    assertEquals(1, shown.size());
    shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // A new event id after the permission is denied posts nothing, so the count stays at 1.
    product("new");
    assertEquals(1, shown.size());
  }

  @Test
  public void recordOfShownEventsIsClearedPast200() {
    prefs("vamp_saved").edit().putBoolean("news", true).apply();
    // That makes 201 ids, e0 to e200, and e0 is still refused after them. Adding e201 clears the
    // record, after which e0 shows again.
    for (int event = 0; event <= 200; event++) product("e" + event);
    manager.cancelAll();
    product("e0");
    assertEquals(0, shown.size());
    product("e201");
    manager.cancelAll();
    product("e0");
    assertEquals(1, shown.size());
  }

  @Test
  public void newTokenRegistersAgain() throws Exception {
    // Drains the registration queued at start-up, so the record read at the end is the one sent
    // for the new token.
    settle();
    service.onNewToken("fresh-token");
    settle();
    assertEquals("fresh-token", device().getString("push_token"));
  }
}
