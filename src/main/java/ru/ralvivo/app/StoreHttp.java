/*
 * Sends JSON requests to the store API over HTTPS and returns the status and body as a Reply.
 * request fixes the host, so callers supply only a path, an optional bearer token and an optional
 * JSON body. Redirects are not followed, so a 3xx status comes back as is. Bodies for statuses of
 * 400 and above are read from the error stream, and a body over 8 MiB raises IOException instead
 * of returning.
 */
package ru.ralvivo.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class StoreHttp {
  interface TestTransport { Reply request(String path, String method, String token, JSONObject body) throws Exception; }
  private static volatile TestTransport testTransport;
  static void setTestTransport(TestTransport value) {
    throw new SecurityException("Test transport is unavailable in release");
  }

  /**
   * ok is true only for 2xx. object throws a JSONException when the body is not a JSON object, so
   * callers inside a try treat that as failure.
   */
  static final class Reply {
    final int status; final String body;
    Reply(int status, String body) { this.status = status; this.body = body; }
    boolean ok() { return status >= 200 && status < 300; }
    JSONObject object() throws Exception { return new JSONObject(body); }
  }

  static Reply request(String path, String method, String token, JSONObject body) throws Exception {
    // The path must begin with exactly one slash: "/cart" passes, while "cart" and "//cart" throw.
    // A null path throws NullPointerException.
    if (!path.startsWith("/") || path.startsWith("//")) throw new IllegalArgumentException("Invalid API path");
    URL url = new URL("https://www.storefront.example" + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(15000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", "StorefrontAndroid/" + BuildConfig.VERSION_NAME);
    // A null or empty token sends the request without an Authorization header.
    if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
    try {
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // The declared length counts UTF-8 bytes, not characters: {"a":"é"} is 9 characters but 10
        // bytes.
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
      }
      // This call sends the request and blocks until the status line arrives or a timeout fires.
      int status = connection.getResponseCode();
      InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      // getErrorStream may return null when the reply has no body. "{}" keeps object() parseable
      // for such replies.
      if (source == null) return new Reply(status, "{}");
      try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[16384];
        int read;
        while ((read = source.read(buffer)) != -1) {
          // The check runs before each write, so the body never exceeds 8388608 bytes, which is 8
          // MiB.
          if (output.size() + read > 8388608) throw new IOException("Response too large");
          output.write(buffer, 0, read);
        }
        return new Reply(status, new String(output.toByteArray(), StandardCharsets.UTF_8));
      } finally {
        source.close();
      }
    } finally {
      connection.disconnect();
    }
  }
}
