/*
 * Manages push registration for the app process. On first run it creates a per-install device id
 * and secret, then starts the RuStore push client with a project id that is cached or fetched from
 * the store config. It reports each push token and account change to the store's device endpoint.
 * All network work runs on one single-thread executor, so config fetches and registration posts
 * run in the order submitted. refreshRegistration sends nothing until the client is initialized
 * and a token is known. pushState exposes the user-facing status message that each step
 * overwrites.
 */
package ru.ralvivo.app;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import ru.rustore.sdk.pushclient.RuStorePushClient;

public final class VampApplication extends Application {
  private SharedPreferences preferences;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private volatile String accountToken = "";
  private volatile String pushToken = "";
  /**
   * Stays false until updateAccount is first called, which makes registrations send "preserve" so
   * the server keeps any existing account binding.
   */
  private volatile boolean accountKnown;
  private volatile boolean ready;
  private volatile String state = "Уведомления о новых поступлениях пока недоступны. " +
      "Уведомления о результате оформления работают, если вы разрешили их в Android.";

  @Override
  public void onCreate() {
    super.onCreate();
    preferences = getSharedPreferences("vamp_push", MODE_PRIVATE);
    AppNotifications.channels(this);
    // The id and secret are written only when no id exists, so they stay fixed across launches.
    if (!preferences.contains("device_id")) {
      preferences.edit()
          .putString("device_id", UUID.randomUUID().toString())
          .putString("device_secret", UUID.randomUUID().toString() + UUID.randomUUID())
          .apply();
    }
    // A cached project id starts push before the network fetch, so it can work offline. If that
    // start succeeded, a different project id from the config is only stored and takes effect on
    // the next launch.
    worker.execute(() -> {
      String cached = preferences.getString("project_id", "");
      if (!cached.isEmpty()) initialize(cached);
      try {
        StoreHttp.Reply reply = StoreHttp.request("/mobile-app/config.json", "GET", null, null);
        if (!reply.ok()) return;
        JSONObject config = reply.object();
        String project = config.optString("push_project_id", "");
        // The project is used only when push_enabled is true and the id is 6 to 128 letters,
        // digits, "_" or "-". Any failure here leaves the cached id and current state untouched.
        if (config.optBoolean("push_enabled") && project.matches("[A-Za-z0-9_-]{6,128}")) {
          preferences.edit().putString("project_id", project).apply();
          if (!ready) initialize(project);
        }
      } catch (Exception ignored) {
      }
    });
  }

  /**
   * ready becomes true only when init returns without throwing. The token then reaches newToken
   * asynchronously through the success listener.
   */
  private void initialize(String project) {
    try {
      RuStorePushClient.INSTANCE.init(this, project);
      ready = true;
      state = "Подключаем уведомления. Проверьте разрешения Android и выберите категории ниже.";
      RuStorePushClient.INSTANCE.getToken()
          .addOnSuccessListener(this::newToken)
          .addOnFailureListener(error -> state = "Не удалось получить push-токен. Заказы продолжают работать; повторим при следующем запуске.");
    } catch (Exception exception) {
      ready = false;
      state = "Push временно недоступны. Магазин и оформление работают.";
    }
  }

  /**
   * Called from the getToken listener and from the messaging service when the token rotates. Each
   * call queues a fresh registration.
   */
  void newToken(String value) {
    pushToken = value;
    refreshRegistration();
  }

  /**
   * The first call always proceeds because accountKnown is false. Later calls skip only when both
   * the token and the id match. After a login with id 7, a logout call with "" and 0 differs and
   * sends "clear".
   */
  void updateAccount(String token, int accountId) {
    if (accountKnown && accountToken.equals(token) &&
        preferences.getInt("account_id", 0) == accountId) return;
    accountKnown = true;
    accountToken = token;
    preferences.edit().putInt("account_id", accountId).apply();
    refreshRegistration();
  }

  String pushState() { return state; }

  void refreshRegistration() {
    if (!ready || pushToken.isEmpty()) return;
    String token = accountToken;
    String push = pushToken;
    // The token and action are read on the calling thread, so a later account change does not
    // alter a request already queued.
    String accountAction = !accountKnown ? "preserve" : (token.isEmpty() ? "clear" : "bind");
    worker.execute(() -> {
      try {
        // The news preference and permission state are read on the worker when the request is
        // sent, so the body reflects current settings.
        JSONObject body = new JSONObject()
            .put("device_id", preferences.getString("device_id", ""))
            .put("device_secret", preferences.getString("device_secret", ""))
            .put("push_token", push)
            .put("news", getSharedPreferences("vamp_saved", MODE_PRIVATE)
                .getBoolean("news", false))
            .put("notifications_enabled", AppNotifications.allowed(this))
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("account_action", accountAction);
        StoreHttp.Reply reply = StoreHttp.request(
            "/mobile-push/devices", "POST", token, body);
        // Success needs both a 2xx status and "ok": true in the reply. A 2xx reply without that
        // flag still counts as unavailable.
        if (reply.ok() && reply.object().optBoolean("ok")) {
          state = "Уведомления подключены. Выберите категории ниже.";
        } else {
          state = "Фоновые уведомления пока недоступны. Магазин и оформление заказов работают.";
        }
      } catch (Exception exception) {
        state = "Не удалось зарегистрировать push. Оформление заказов доступно.";
      }
    });
  }
}
