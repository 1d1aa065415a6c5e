package ru.ralvivo.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import storefront.StoreServer;

/**
 * Starts the store API stand-in before the application: subclasses carry
 * {@code @LazyApplication(LazyLoad.ON)}, so VampApplication is created on first use.
 */
abstract class StoreTest {
  static final String CONNECTED = "Уведомления подключены. Выберите категории ниже.";
  StoreServer server;

  @Before
  public void startServer() throws Exception {
    server = StoreServer.start();
  }

  @After
  public void stopServer() {
    server.close();
  }

  VampApplication app() {
    return (VampApplication) RuntimeEnvironment.getApplication();
  }

  SharedPreferences prefs(String name) {
    return app().getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /** Waits until the application's worker has run what is queued, and what that queued. */
  void settle() throws Exception {
    Field field = VampApplication.class.getDeclaredField("worker");
    field.setAccessible(true);
    ExecutorService worker = (ExecutorService) field.get(app());
    for (int round = 0; round < 2; round++) worker.submit(() -> {}).get();
  }

  /** The stand-in's record of this device, or null. */
  JSONObject device() {
    // Before any id is stored this looks up the default, which register never stores because it
    // refuses an empty device_id, so null comes back.
    return server.device(prefs("vamp_push").getString("device_id", ""));
  }
}
