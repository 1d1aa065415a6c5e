// Stand-in for the store's mobile API at https://www.storefront.example, which can't be had here:
// /mobile-app/config.json answers from this server's own settings, and /mobile-push/devices keeps
// one record per device in memory. Once started, it points the app's fixed store origin at itself.
package storefront;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class StoreServer implements AutoCloseable {
  /** The origin that https://www.storefront.example is sent to, for this JVM. */
  static final String ORIGIN = "storefront.origin";
  private static final String STORE_HOST = "www.storefront.example";

  public volatile boolean pushEnabled = true;
  public volatile String projectId = "demo_project";
  public final HttpServer http;
  private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

  private StoreServer() throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/mobile-app/config.json", exchange -> send(exchange, 200,
        "{\"push_enabled\":" + pushEnabled + ",\"push_project_id\":" + JSONObject.quote(projectId) + "}"));
    http.createContext("/mobile-push/devices", exchange -> {
      int status;
      try {
        status = register(exchange);
      } catch (Exception malformed) {
        status = 400;
      }
      send(exchange, status, "{\"ok\":" + (status == 200) + "}");
    });
    http.start();
  }

  public static StoreServer start() throws IOException {
    StoreServer server = new StoreServer();
    route("http://127.0.0.1:" + server.http.getAddress().getPort());
    return server;
  }

  /** The stored record of a device, or null when it never registered. */
  public JSONObject device(String deviceId) {
    return devices.get(deviceId);
  }

  @Override
  public void close() {
    http.stop(0);
  }

  /** Stores the registration and answers its HTTP status. */
  private int register(HttpExchange exchange) throws Exception {
    JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
        StandardCharsets.UTF_8));
    String id = body.optString("device_id");
    if (id.isEmpty() || body.optString("device_secret").isEmpty() ||
        body.optString("push_token").isEmpty()) return 400;
    JSONObject known = devices.get(id);
    if (known != null && !known.getString("device_secret").equals(body.getString("device_secret"))) {
      return 403;
    }
    String account = known == null ? "" : known.optString("account");
    String action = body.optString("account_action");
    if ("bind".equals(action)) {
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (authorization == null || !authorization.startsWith("Bearer ")) return 401;
      account = authorization.substring(7);
    } else if ("clear".equals(action)) {
      account = "";
    }
    devices.put(id, body.put("account", account)
        .put("registrations", known == null ? 1 : known.getInt("registrations") + 1));
    return 200;
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  /**
   * Installs, once per JVM, an https handler that sends the store host to the origin named by the
   * ORIGIN system property and every other host to the JVM's own https handler.
   */
  private static synchronized void route(String origin) throws IOException {
    if (System.getProperty(ORIGIN) == null) {
      URL plain = new URL("https://" + STORE_HOST + "/");
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null :
          new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
              return STORE_HOST.equals(url.getHost())
                  ? new URL(System.getProperty(ORIGIN) + url.getFile()).openConnection()
                  : new URL(plain, url.toExternalForm()).openConnection();
            }
          });
    }
    System.setProperty(ORIGIN, origin);
  }
}
