/*
 * Pure URL checks that decide where a link may go: the store itself, other apps, a t.me page
 * standing in for a tg resolve link, or a product screen. Store matching accepts only HTTPS on the
 * default port, with no user info, for the bare or www host. canonicalStore rewrites any such URL
 * onto the www host. All methods parse with java.net.URI. canonicalStore throws for input that
 * fails isStore, while the others turn malformed or null input into false or null.
 */
package ru.ralvivo.app;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

public final class NavigationPolicy {
  public static final String HOME = "https://www.storefront.example/";

  private NavigationPolicy() {}

  /**
   * URI.create throws on null or malformed input, and the catch below turns that into false. An
   * explicit port 443 passes; port 8443, an http scheme, any user info or a subdomain such as shop
   * fails. Host names are compared without regard to case.
   */
  public static boolean isStore(String value) {
    try {
      URI uri = URI.create(value);
      String host = uri.getHost();
      return "https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null &&
          (uri.getPort() == -1 || uri.getPort() == 443) &&
          host != null && (host.equalsIgnoreCase("www.storefront.example") ||
              host.equalsIgnoreCase("storefront.example"));
    } catch (RuntimeException exception) {
      return false;
    }
  }

  public static String canonicalStore(String value) {
    if (!isStore(value)) throw new IllegalArgumentException("Not a store URL");
    URI uri = URI.create(value);
    // Raw components keep percent-escapes exactly as received. A bare host with no path maps to
    // "/", the home page.
    String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
    String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
    String fragment = uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment();
    return "https://www.storefront.example" + path + query + fragment;
  }

  /**
   * Any HTTPS host with no user info may go out. Other schemes are compared in lower case, and a
   * missing scheme becomes "" and falls through to false.
   */
  public static boolean mayOpenExternally(String value) {
    try {
      URI uri = URI.create(value);
      String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
      if ("https".equals(scheme)) return uri.getHost() != null && uri.getUserInfo() == null;
      if ("tg".equals(scheme)) {
        // tg links are allowed only for the resolve and msg_url hosts. URI gives no host for
        // msg_url (an underscore is not allowed in a host name), so its authority is compared.
        return "resolve".equalsIgnoreCase(uri.getHost()) || "msg_url".equalsIgnoreCase(uri.getRawAuthority());
      }
      return "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme);
    } catch (RuntimeException exception) {
      return false;
    }
  }

  /** Returns an HTTPS t.me link for a tg://resolve URI, or null. */
  public static String telegramFallback(String value) {
    try {
      URI uri = URI.create(value);
      if (!"tg".equalsIgnoreCase(uri.getScheme()) || !"resolve".equalsIgnoreCase(uri.getHost())) return null;
      String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
      String domain = null;
      String text = null;
      // Each pair splits at its first "=", so values may contain "=". A key with no "=" gets an
      // empty value, and a repeated key keeps its last value.
      for (String part : query.split("&")) {
        String[] pair = part.split("=", 2);
        String decoded = pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "";
        if (pair[0].equals("domain")) domain = decoded;
        if (pair[0].equals("text")) text = decoded;
      }
      // The domain must be 5 to 32 letters, digits or underscores. This also keeps slashes and
      // query characters out of the built path.
      if (domain == null || !domain.matches("[A-Za-z0-9_]{5,32}")) return null;
      // URLEncoder re-encodes the text, so a space decoded from "+" or %20 goes out as "+".
      return "https://t.me/" + domain + (text == null ? "" : "?text=" + URLEncoder.encode(text, "UTF-8"));
    } catch (Exception exception) {
      // Covers the checked UnsupportedEncodingException and the IllegalArgumentException that
      // URLDecoder raises on a broken percent sequence.
      return null;
    }
  }

  /** Returns a validated product id, or null. */
  public static String productTarget(String targetType, String targetId) {
    // Accepts 1 to 11 digits without a leading zero: "12345" is returned, while "0", "007", "-5"
    // or a 12-digit id gives null.
    return "product".equals(targetType) && targetId != null && targetId.matches("[1-9][0-9]{0,10}") ? targetId : null;
  }
}
