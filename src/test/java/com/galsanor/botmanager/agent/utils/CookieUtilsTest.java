/*
 * Checks the Set-Cookie header CookieUtils.setSessionCookie writes for the value "v". Max-Age
 * 31536000 is 365 × 86400 seconds, and the Domain and Secure attributes depend on the request.
 */
package com.galsanor.botmanager.agent.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galsanor.botmanager.agent.ServletFakes.Request;
import com.galsanor.botmanager.agent.ServletFakes.Response;

import org.junit.jupiter.api.Test;

class CookieUtilsTest {

  private static String sessionCookieFor(final Request request) {
    final Response response = new Response();
    CookieUtils.setSessionCookie(request, response, "v");
    return response.header("Set-Cookie");
  }

  private static Request host(final String serverName) {
    final Request request = new Request();
    request.serverName = serverName;
    return request;
  }

  @Test
  void domainFollowsHost() {
    final String base = "BM-session-id=v; Max-Age=31536000; Path=/";
    assertEquals(base, sessionCookieFor(host("localhost")));
    assertEquals(base + "; Domain=", sessionCookieFor(host("192.0.2.10")));
    assertEquals(base + "; Domain=.shop.co.jp", sessionCookieFor(host("www.shop.co.jp")));
    assertEquals(base + "; Domain=.example.com", sessionCookieFor(host("a.b.example.com")));
  }

  @Test
  void secureOnlyBehindHttps() {
    // X-Forwarded-Proto https adds Secure and SameSite=None even though the request's own scheme
    // is http.
    final Request forwarded = host("localhost").header("X-Forwarded-Proto", "https");
    assertEquals("BM-session-id=v; Max-Age=31536000; Path=/; Secure; SameSite=None", sessionCookieFor(forwarded));
  }
}
