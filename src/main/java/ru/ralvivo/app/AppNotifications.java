/*
 * Posts local notifications for order and new-product events, with each event's key recorded so a
 * repeated delivery of the same event is not shown again. show first checks allowed, then calls
 * channels itself, so it does not depend on any earlier startup call. It skips keys already stored
 * in a private preferences file, and builds a notification whose tap reopens MainActivity with the
 * target type and id as extras. It stores the key with a timestamp only after posting.
 */
package ru.ralvivo.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

final class AppNotifications {
  static final String ORDERS = "vamp_orders";
  static final String PRODUCTS = "vamp_products";

  static void channels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel orders = new NotificationChannel(ORDERS, "Заказы",
        NotificationManager.IMPORTANCE_DEFAULT);
    orders.setDescription("Подтверждение оформления, ошибки и изменения статуса заказа");
    // Private lock-screen visibility hides order contents on a secure lock screen; the product
    // channel leaves the system default.
    orders.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    NotificationChannel products = new NotificationChannel(PRODUCTS, "Новые поступления",
        NotificationManager.IMPORTANCE_DEFAULT);
    products.setDescription("Новые товары магазина Demo Shop");
    manager.createNotificationChannel(orders);
    manager.createNotificationChannel(products);
  }

  /**
   * Before Android 13 there is no runtime permission for posting, so only the app-level switch in
   * system settings is checked. From Android 13 the POST_NOTIFICATIONS grant and that switch must
   * both pass.
   */
  static boolean allowed(Context context) {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
        context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }

  static void show(Context context, String channel, String eventId, String title, String body,
      String targetType, String targetId) {
    // Returning here records nothing, so the same event can still be shown if it arrives again
    // after the user allows notifications.
    if (!allowed(context)) return;
    channels(context);
    SharedPreferences seen = context.getSharedPreferences(
        "vamp_notification_events", Context.MODE_PRIVATE);
    // The channel prefix keeps equal ids from different channels apart: event 42 is stored as
    // vamp_orders:42 on one channel and vamp_products:42 on the other.
    String scoped = channel + ':' + eventId;
    if (seen.contains(scoped)) return;
    // Clearing the sign bit gives a non-negative id that is stable for a key. It doubles as the
    // PendingIntent request code, so different events usually keep separate extras, and
    // FLAG_UPDATE_CURRENT refreshes the extras when codes coincide.
    int notificationId = scoped.hashCode() & Integer.MAX_VALUE;
    // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers the extras to it
    // instead of stacking a new instance.
    Intent intent = new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("target_type", targetType)
        .putExtra("target_id", targetId);
    PendingIntent pending = PendingIntent.getActivity(context, notificationId, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder alert = new Notification.Builder(context, channel)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(pending)
        .setCategory(PRODUCTS.equals(channel) ? Notification.CATEGORY_RECOMMENDATION :
            Notification.CATEGORY_STATUS)
        .setVisibility(PRODUCTS.equals(channel) ? Notification.VISIBILITY_PUBLIC :
            Notification.VISIBILITY_PRIVATE);
    // On a secure lock screen, order alerts show this generic replacement in place of the real
    // title and body.
    if (ORDERS.equals(channel)) {
      alert.setPublicVersion(new Notification.Builder(context, channel)
          .setSmallIcon(R.drawable.ic_notification)
          .setContentTitle("Demo Shop")
          .setContentText("Обновление вашего заказа")
          .build());
    }
    context.getSystemService(NotificationManager.class).notify(notificationId, alert.build());
    SharedPreferences.Editor editor = seen.edit();
    // Once more than 200 keys are stored, the whole history is dropped before the new key is
    // written. This keeps the file bounded, and events seen before the clear may then be shown
    // again.
    if (seen.getAll().size() > 200) editor.clear();
    editor.putLong(scoped, System.currentTimeMillis()).apply();
  }
}
