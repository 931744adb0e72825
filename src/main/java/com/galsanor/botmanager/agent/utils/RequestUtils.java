package com.galsanor.botmanager.agent.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reads request data through reflection, so both jakarta and javax servlet types are accepted */
public class RequestUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(RequestUtils.class);

  /**
   * Gets one parameter of the request's query string
   *
   * @param request HttpServletRequest or HttpRequest object
   * @param name Parameter name
   * @return URL-decoded value, or null if absent or unreadable
   */
  public static String getQueryParameter(final Object request, final String name) {
    try {
      final String queryString =
          (String) request.getClass().getMethod("getQueryString").invoke(request);
      if (queryString == null) {
        return null;
      }
      for (final String pair : queryString.split("&")) {
        final String[] parts = pair.split("=", 2);
        if (name.equals(URLDecoder.decode(parts[0], StandardCharsets.UTF_8))) {
          return parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
        }
      }
      return null;
    } catch (final Exception e) {
      LOGGER.error("[RequestUtils] Failed to get query parameter {}: {}", name, e.getMessage(), e);
      return null;
    }
  }
}
