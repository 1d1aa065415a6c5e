package ru.ralvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationPolicyTest {
  @Test
  public void storeUrlsAndTheirCanonicalForm() {
    assertTrue(NavigationPolicy.isStore("https://WWW.storefront.example:443/a"));
    for (String url : new String[] {null, "https://www.storefront.example:8443/",
        "https://storefront.example.org/"}) {
      assertFalse(url, NavigationPolicy.isStore(url));
    }
    assertEquals("https://www.storefront.example/",
        NavigationPolicy.canonicalStore("https://storefront.example"));
    assertEquals("https://www.storefront.example/c?q=1#top",
        NavigationPolicy.canonicalStore("https://storefront.example/c?q=1#top"));
    assertThrows(IllegalArgumentException.class,
        () -> NavigationPolicy.canonicalStore("https://example.org/"));
  }

  @Test
  public void externalSchemes() {
    assertTrue(NavigationPolicy.mayOpenExternally("tg://msg_url?url=x"));
    assertTrue(NavigationPolicy.mayOpenExternally("HTTPS://example.org/"));
    for (String url : new String[] {"tg://join?invite=x", "https:/path-only", "sms:123"}) {
      assertFalse(url, NavigationPolicy.mayOpenExternally(url));
    }
  }

  @Test
  public void telegramFallback() {
    // The later domain parameter, other_shop, is used. The text value is decoded and re-encoded,
    // so %20 comes back as +.
    assertEquals("https://t.me/other_shop?text=%D0%B7+b", NavigationPolicy.telegramFallback(
        "tg://resolve?text=%D0%B7%20b&domain=demo_shop&domain=other_shop"));
    for (String url : new String[] {"tg://resolve?domain=shop", "tg://resolve?domain",
        "tg://msg_url?domain=demo_shop"}) {
      assertNull(url, NavigationPolicy.telegramFallback(url));
    }
  }

  @Test
  public void productTarget() {
    assertEquals("12345678901", NavigationPolicy.productTarget("product", "12345678901"));
    // An 11-digit id is accepted and a 12-digit one is refused.
    assertNull(NavigationPolicy.productTarget("product", "123456789012"));
    assertNull(NavigationPolicy.productTarget("product", null));
    assertNull(NavigationPolicy.productTarget("orders", "5"));
  }
}
