package com.galsanor.botmanager.agent.utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works on request, response and cookie objects through reflection, so both jakarta and javax
 * servlet types are accepted without a compile-time dependency. Public methods log failures and
 * never throw.
 */
public class CookieUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(CookieUtils.class);

  /**
   * Gets cookie value from request
   *
   * @param request HttpServletRequest or HttpRequest object
   * @param key Cookie key name
   * @return Cookie value or null if not found
   */
  public static String getCookieValue(final Object request, final String key) {
    try {
      // The servlet API returns null, not an empty array, when the request carries no cookies.
      final Object[] cookies = invokeMethod(request, "getCookies", null, null);
      if (cookies != null) {
        for (final Object cookie : cookies) {
          final String cookieName = invokeMethod(cookie, "getName", null, null);
          // A null key throws here; the catch below turns that into a null result. With duplicate
          // names, the first matching cookie wins.
          if (key.equals(cookieName)) {
            final String value = invokeMethod(cookie, "getValue", null, null);
            // Bypass cookies are stored transformed and need decoding
            if (key.equals(Constants.ANTI_BYPASS_COOKIE_NAME)
                || key.equals(Constants.CHALLENGE_BYPASS_COOKIE_NAME)) {
              // Only these two names are decoded, to mirror the encoding applied in
              // setAntiBypassCookie and setChallengeBypassCookie.
              return TransformUtils.decodeAntiBypass(value);
            }
            return value;
          }
        }
      }
      return null;
    } catch (final Exception e) {
      LOGGER.error("[CookieUtils] Failed to get cookie value: {}", e.getMessage(), e);
      return null;
    }
  }

  /**
   * Sets session cookie
   *
   * @param request HttpServletRequest or HttpRequest object
   * @param response HttpServletResponse or HttpResponse object
   * @param sessionId Session ID value
   */
  public static void setSessionCookie(
      final Object request, final Object response, final String sessionId) {
    try {
      setCookie(request, response, Constants.COOKIE_SESSION_ID, sessionId, Constants.COOKIE_MAX_AGE);
    } catch (final Exception e) {
      LOGGER.error("[CookieUtils] Failed to set session cookie: {}", e.getMessage(), e);
    }
  }

  /**
   * Sets login cookie
   *
   * @param request HttpServletRequest or HttpRequest object
   * @param response HttpServletResponse or HttpResponse object
   * @param loginId Login ID value (will be Base64 encoded)
   * @param maxAge Cookie max age in seconds
   */
  public static void setLoginCookie(
      final Object request, final Object response, final String loginId, final int maxAge) {
    try {
      final String encodedLoginId = TransformUtils.encodeBase64(loginId);
      setCookie(request, response, Constants.COOKIE_LOGIN_ID, encodedLoginId, maxAge);
    } catch (final Exception e) {
      LOGGER.error("[CookieUtils] Failed to set login cookie: {}", e.getMessage(), e);
    }
  }

  /**
   * Sets anti-bypass cookie
   *
   * @param request HttpServletRequest or HttpRequest object
   * @param response HttpServletResponse or HttpResponse object
   * @param value Anti-bypass value (will be transformed before setting)
   * @param maxAge Cookie max age in seconds
   */
  public static void setAntiBypassCookie(
      final Object request, final Object response, final String value, final int maxAge) {
    try {
      final String encodedValue = TransformUtils.encodeAntiBypass(value);
      setCookie(request, response, Constants.ANTI_BYPASS_COOKIE_NAME, encodedValue, maxAge);
    } catch (final Exception e) {
      LOGGER.error("[CookieUtils] Failed to set anti-bypass cookie: {}", e.getMessage(), e);
    }
  }

  /**
   * Sets challenge bypass cookie
   *
   * @param request HttpServletRequest or HttpRequest object
   * @param response HttpServletResponse or HttpResponse object
   * @param value Challenge bypass value (will be transformed before setting)
   * @param maxAge Cookie max age in seconds
   */
  public static void setChallengeBypassCookie(
      final Object request, final Object response, final String value, final int maxAge) {
    try {
      final String encodedValue = TransformUtils.encodeAntiBypass(value);
      setCookie(request, response, Constants.CHALLENGE_BYPASS_COOKIE_NAME, encodedValue, maxAge);
    } catch (final Exception e) {
      LOGGER.error("[CookieUtils] Failed to set challenge bypass cookie: {}", e.getMessage(), e);
    }
  }

  /**
   * Internal method to set cookie with common settings
   *
   * @param request HttpServletRequest or HttpRequest object
   * @param response HttpServletResponse or HttpResponse object
   * @param key Cookie key name
   * @param value Cookie value
   * @param maxAge Cookie max age in seconds
   */
  private static void setCookie(
      final Object request,
      final Object response,
      final String key,
      final String value,
      final int maxAge) {
    try {
      // The domain is computed once and used for both the cookie object and the Set-Cookie header,
      // so the two always agree.
      final String mainDomain = getMainDomain(request);
      LOGGER.debug("[CookieUtils] Setting cookie: key={}, domain={}", key, mainDomain);

      final Object cookie = createCookie(key, value);
      // Null means neither servlet Cookie class could be created, and in that case no Set-Cookie
      // header is written either.
      if (cookie == null) {
        LOGGER.warn("[CookieUtils] Cookie creation failed for key: {}. Skipping cookie setting.", key);
        return;
      }

      invokeMethod(cookie, "setMaxAge", new Class[] {int.class}, new Object[] {maxAge});
      invokeMethod(cookie, "setPath", new Class[] {String.class}, new Object[] {"/"});
      // Browsers reject Domain=localhost, so localhost cookies are host-only.
      if (!"localhost".equals(mainDomain)) {
        invokeMethod(cookie, "setDomain", new Class[] {String.class}, new Object[] {mainDomain});
      }

      setCookieHeader(response, key, value, maxAge, mainDomain, isSecureRequest(request));
    } catch (final Exception e) {
      LOGGER.error("[CookieUtils] Failed to set cookie: {}", e.getMessage(), e);
    }
  }

  /**
   * Sets cookie header in response
   *
   * @param response HttpServletResponse or HttpResponse object
   * @param key Cookie key name
   * @param value Cookie value
   * @param maxAge Cookie max age in seconds
   * @param domain Cookie domain
   * @param isSecure Whether the request is secure (HTTPS)
   */
  private static void setCookieHeader(
      final Object response,
      final String key,
      final String value,
      final int maxAge,
      final String domain,
      final boolean isSecure) {
    try {
      // Builds, for example, "k=v; Max-Age=3600; Path=/; Domain=.example.com; Secure;
      // SameSite=None". The value is written as given, with no quoting or escaping.
      final StringBuilder cookieHeader =
          new StringBuilder(key + "=" + value)
              .append("; Max-Age=")
              .append(maxAge)
              .append("; Path=/");

      if (!"localhost".equals(domain)) {
        cookieHeader.append("; Domain=").append(domain);
      }

      // Browsers reject SameSite=None without Secure, so both are added only for HTTPS. Over plain
      // HTTP neither attribute is sent.
      if (isSecure) {
        cookieHeader.append("; Secure; SameSite=None");
      }

      invokeMethod(
          response, "addHeader", new Class[] {String.class, String.class}, new Object[] {
            "Set-Cookie", cookieHeader.toString()
          });
    } catch (final Exception e) {
      LOGGER.error("[CookieUtils] Failed to set cookie header: {}", e.getMessage(), e);
    }
  }

  /**
   * Checks if the request is secure (HTTPS)
   *
   * @param request HttpServletRequest or HttpRequest object
   * @return true if the request is secure (HTTPS), false otherwise
   */
  private static boolean isSecureRequest(final Object request) {
    try {
      // Check X-Forwarded-Proto header first (for reverse proxy scenarios)
      final String forwardedProto =
          invokeMethod(
              request, "getHeader", new Class[] {String.class}, new Object[] {"X-Forwarded-Proto"});
      // X-Forwarded-Proto is checked before the scheme, so a request that reached a proxy over TLS
      // counts as HTTPS even if the proxy forwarded it over HTTP. The header value is used as
      // sent.
      if (forwardedProto != null && "https".equalsIgnoreCase(forwardedProto)) {
        LOGGER.debug("Request forwarded as HTTPS via X-Forwarded-Proto");
        return true;
      }

      // Check request scheme
      final String scheme = invokeMethod(request, "getScheme", null, null);
      LOGGER.debug("Scheme: {}", scheme);

      if ("https".equalsIgnoreCase(scheme)) {
        return true;
      }

      return false;
    } catch (final Exception e) {
      // Any reflection failure is treated as plain HTTP, so neither Secure nor SameSite is added.
      LOGGER.warn("[CookieUtils] Failed to determine request scheme. Defaulting to HTTP.");
      return false;
    }
  }

  /**
   * Gets main domain from request header for cookie settings
   *
   * @param request HttpServletRequest or HttpRequest object
   * @return Main domain string (e.g., ".example.com") or empty string for IP addresses
   */
  private static String getMainDomain(final Object request) {
    try {
      final String host = invokeMethod(request, "getServerName", null, null);
      LOGGER.debug("Host: {}", host);

      // Returned without a leading dot. Callers compare against "localhost" to skip the Domain
      // attribute.
      if ("localhost".equals(host)) {
        return host;
      }

      final String[] parts = host.split("\\.");
      // Only dotted IPv4 hosts match this pattern. Any other host, including IPv6, falls through
      // to the label logic below.
      if (host.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+$")) {
        return ""; // For IP address
      }

      if (parts.length == 1) {
        return host; // For single segment
      }

      // Handle country code top-level domains (like .jp, .uk)
      final boolean isCountryCodeTLD =
          parts.length > 2
              && parts[parts.length - 1].length() == 2
              && parts[parts.length - 2].length() <= 3;

      final int domainParts = isCountryCodeTLD && parts.length > 2 ? 3 : 2;
      final int startIndex = Math.max(0, parts.length - domainParts);
      final List<String> subParts =
          Arrays.asList(Arrays.copyOfRange(parts, startIndex, parts.length));
      final String mainDomain = String.join(".", subParts);

      return "." + mainDomain;
    } catch (final Exception e) {
      LOGGER.error("[CookieUtils] Failed to get main domain: {}", e.getMessage(), e);
      return "";
    }
  }

  /**
   * Creates cookie instance using reflection to support both Jakarta and Java EE
   *
   * @param key Cookie key name
   * @param value Cookie value
   * @return Cookie instance or null if creation failed
   */
  private static Object createCookie(final String key, final String value) {
    // Jakarta is tried first. javax is tried only when the Jakarta class is missing; any other
    // Jakarta failure returns null with no fallback.
    try {
      // Try Jakarta Servlet API
      final Class<?> cookieClass = Class.forName("jakarta.servlet.http.Cookie");
      return cookieClass.getConstructor(String.class, String.class).newInstance(key, value);
    } catch (final ClassNotFoundException e) {
      try {
        // Fallback to Java EE Servlet API
        final Class<?> cookieClass = Class.forName("javax.servlet.http.Cookie");
        return cookieClass.getConstructor(String.class, String.class).newInstance(key, value);
      } catch (final Exception ex) {
        LOGGER.error(
            "[CookieUtils] Failed to create cookie for both Jakarta and Java EE environments. Key: {}. Error: {}",
            key,
            ex.getMessage(),
            ex);
        return null;
      }
    } catch (final Exception ex) {
      LOGGER.error(
          "[CookieUtils] Failed to create cookie. Key: {}. Error: {}",
          key,
          ex.getMessage(),
          ex);
      return null;
    }
  }

  /**
   * Invokes a method on an object using reflection.
   *
   * @param obj The object on which to invoke the method.
   * @param methodName The name of the method.
   * @param paramTypes The types of the method's parameters.
   * @param args The arguments to pass to the method.
   * @return The result of the method invocation.
   * @throws Exception if the method cannot be invoked.
   * @param <T> The return type of the method.
   */
  private static <T> T invokeMethod(
      final Object obj, final String methodName, final Class<?>[] paramTypes, final Object[] args)
      throws Exception {
    // getMethod finds only public methods. Null paramTypes and args mean a no-argument call. The
    // cast is unchecked, so a mismatched return type surfaces as a ClassCastException at the
    // caller's assignment.
    final Method method = obj.getClass().getMethod(methodName, paramTypes);
    return (T) method.invoke(obj, args);
  }
}
