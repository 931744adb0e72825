package com.galsanor.botmanager.agent.utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Utility for collecting HTTP headers and request information */
public class HeaderCollectionUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(HeaderCollectionUtils.class);

  /**
   * Collects additional headers with prefix format for BotManager
   *
   * @param request HttpServletRequest or HttpRequest object
   * @return Map of header key-value pairs
   */
  public static Map<String, String> collectAdditionalHeaders(final Object request) {
    final Map<String, String> headers = new HashMap<>();

    // A null request yields an empty, mutable map instead of null.
    if (request == null) {
      LOGGER.debug("[BotManager] Request object is null, returning empty headers");
      return headers;
    }

    // Each getter catches its own errors, so an exception here comes from encoding. That stops
    // collection, but keys already added are still returned.
    try {
      String value;

      // Header: "Accept" → "hac"
      value = getHeaderValue(request, "Accept");
      if (value != null) {
        headers.put("hac", TransformUtils.encodeUri(value));
      }

      // Header: "Accept-Encoding" → "hace"
      value = getHeaderValue(request, "Accept-Encoding");
      if (value != null) {
        headers.put("hace", TransformUtils.encodeUri(value));
      }

      // Header: "Accept-Language" → "hacl"
      value = getHeaderValue(request, "Accept-Language");
      if (value != null) {
        headers.put("hacl", TransformUtils.encodeUri(value));
      }

      // Header: "Cache-Control" → "hcc"
      value = getHeaderValue(request, "Cache-Control");
      if (value != null) {
        headers.put("hcc", TransformUtils.encodeUri(value));
      }

      // Header: "Content-Type" → "hct"
      value = getHeaderValue(request, "Content-Type");
      if (value != null) {
        headers.put("hct", TransformUtils.encodeUri(value));
      }

      // HTTP method → "hmtd"
      value = getMethodValue(request);
      if (value != null) {
        headers.put("hmtd", value);
      }

      // Protocol → "hprtc"
      value = getProtocolValue(request);
      if (value != null) {
        headers.put("hprtc", value);
      }

      // Header: "Referer" → "hreferrer"
      value = getHeaderValue(request, "Referer");
      if (value != null) {
        headers.put("hreferrer", TransformUtils.encodeUri(value));
      }

      // Header: "X-Forwarded-For" → "hxff"
      value = getHeaderValue(request, "X-Forwarded-For");
      // The whole X-Forwarded-For chain is sent as one encoded value, not split into addresses.
      if (value != null) {
        headers.put("hxff", TransformUtils.encodeUri(value));
      }

    } catch (final Exception e) {
      LOGGER.error("[BotManager] Error collecting additional headers: {}", e.getMessage(), e);
    }

    LOGGER.debug("[BotManager] Collected {} additional headers", headers.size());
    return headers;
  }

  /**
   * Gets header value from request
   *
   * @param request HttpServletRequest or HttpRequest object
   * @param headerName Header name
   * @return Header value or null if not found
   */
  private static String getHeaderValue(final Object request, final String headerName) {
    try {
      // For servlet requests, getHeader returns only the first value when a header is repeated.
      final Method getHeaderMethod = request.getClass().getMethod("getHeader", String.class);
      return (String) getHeaderMethod.invoke(request, headerName);
    } catch (final Exception e) {
      LOGGER.debug("[BotManager] Failed to get header {}: {}", headerName, e.getMessage());
      return null;
    }
  }

  /**
   * Gets HTTP method from request
   *
   * @param request HttpServletRequest or HttpRequest object
   * @return HTTP method or null if not found
   */
  private static String getMethodValue(final Object request) {
    try {
      final Method getMethodMethod = request.getClass().getMethod("getMethod");
      return (String) getMethodMethod.invoke(request);
    } catch (final Exception e) {
      LOGGER.debug("[BotManager] Failed to get HTTP method: {}", e.getMessage());
      return null;
    }
  }

  /**
   * Gets HTTP protocol from request
   *
   * @param request HttpServletRequest or HttpRequest object
   * @return HTTP protocol or null if not found
   */
  private static String getProtocolValue(final Object request) {
    try {
      final Method getProtocolMethod = request.getClass().getMethod("getProtocol");
      return (String) getProtocolMethod.invoke(request);
    } catch (final Exception e) {
      LOGGER.debug("[BotManager] Failed to get protocol: {}", e.getMessage());
      return null;
    }
  }
}
