/*
 * Receives RuStore push messages, checks their data payload and forwards accepted ones to
 * AppNotifications.show. New tokens are passed to the application object for re-registration.
 * Product messages show only while the news preference is on. Order messages show only when their
 * account_id matches the one stored by VampApplication.updateAccount, and any other type is
 * dropped.
 */
package ru.ralvivo.app;

import java.util.Map;

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

public final class VampMessagingService extends RuStoreMessagingService {
  @Override
  public void onNewToken(String token) {
    ((VampApplication) getApplication()).newToken(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    if (data == null) return;
    String type = data.get("type");
    String eventId = data.get("event_id");
    String title = data.get("title");
    String body = data.get("body");
    // A missing event id, title or body drops the message. So do limits of 160, 180 and 2000
    // characters for those fields.
    if (eventId == null || eventId.length() > 160 || title == null || body == null ||
        title.length() > 180 || body.length() > 2000) return;
    if ("product".equals(type)) {
      if (getSharedPreferences("vamp_saved", MODE_PRIVATE).getBoolean("news", false)) {
        AppNotifications.show(this, AppNotifications.PRODUCTS, eventId, title, body,
            type, data.get("product_id"));
      }
      return;
    }
    if ("orders".equals(type)) {
      int expected = getSharedPreferences("vamp_push", MODE_PRIVATE).getInt("account_id", 0);
      // A stored id of 0, the default, means no account is known, so nothing is shown. The string
      // comparison rejects "07" when the expected id is 7.
      if (expected <= 0 || !String.valueOf(expected).equals(data.get("account_id"))) return;
      AppNotifications.show(this, AppNotifications.ORDERS, eventId, title, body,
          type, data.get("order_id"));
    }
  }
}
