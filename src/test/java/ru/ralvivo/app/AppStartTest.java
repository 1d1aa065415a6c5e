package ru.ralvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStartTest extends StoreTest {
  @Test
  public void startsAsAndroidStartsIt() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(activity.getApplication() instanceof VampApplication);
    NotificationManager manager = app().getSystemService(NotificationManager.class);
    assertEquals("Заказы", manager.getNotificationChannel(AppNotifications.ORDERS).getName());
    assertEquals("Новые поступления",
        manager.getNotificationChannel(AppNotifications.PRODUCTS).getName());
    settle();
    SharedPreferences push = prefs("vamp_push");
    String id = push.getString("device_id", "");
    String secret = push.getString("device_secret", "");
    // Read only after settle(), since the work that stores these runs on the application's worker.
    assertFalse(id.isEmpty() || secret.isEmpty());
    assertEquals("demo_project", push.getString("project_id", ""));
    JSONObject device = device();
    assertEquals("preserve", device.getString("account_action"));
    assertTrue(device.getString("push_token").startsWith("demo_project:"));
    assertEquals(CONNECTED, app().pushState());

    // A later start keeps the device and starts push from the cached id, whatever the config says.
    server.pushEnabled = false;
    app().onCreate();
    settle();
    assertEquals(id, push.getString("device_id", ""));
    assertEquals(secret, push.getString("device_secret", ""));
    assertEquals(2, device().getInt("registrations"));
  }

  @Test
  public void configWithPushOffOrBadProjectIdStoresAndRegistersNothing() throws Exception {
    server.pushEnabled = false;
    app();
    settle();
    server.pushEnabled = true;
    // With the first start seeing push off and this one seeing the project id "short", neither
    // start leaves a project_id or a device record.
    server.projectId = "short";
    app().onCreate();
    settle();
    assertFalse(prefs("vamp_push").contains("project_id"));
    assertNull(device());
  }
}
