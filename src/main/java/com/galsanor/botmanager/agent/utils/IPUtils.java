package com.galsanor.botmanager.agent.utils;

import java.net.InetAddress;

/** Picks the client IP address from the request's headers */
public class IPUtils {

  private static final String IPV4_PATTERN =
      "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$";

  /**
   * Finds the first valid address: custom header values first, then the standard ones, each
   * comma-separated chain read left to right.
   *
   * @param headerValues Values of the standard IP headers, in priority order (may be null)
   * @param remoteAddr Address of the direct connection
   * @param customHeaderValues Values of the configured custom headers, in order (may be null)
   * @param useDirectConnectionIp Whether to answer remoteAddr without reading headers
   * @return The best client IP, or remoteAddr when no header holds a valid one
   */
  public static String getBestClientIP(
      final String[] headerValues,
      final String remoteAddr,
      final String[] customHeaderValues,
      final boolean useDirectConnectionIp) {
    if (useDirectConnectionIp) {
      return remoteAddr;
    }
    for (final String[] values : new String[][] {customHeaderValues, headerValues}) {
      if (values == null) {
        continue;
      }
      for (final String value : values) {
        if (value == null) {
          continue;
        }
        for (final String candidate : value.split(",")) {
          final String ip = candidate.trim();
          if (isValidIp(ip)) {
            return ip;
          }
        }
      }
    }
    return remoteAddr;
  }

  private static boolean isValidIp(final String ip) {
    if (ip.matches(IPV4_PATTERN)) {
      return true;
    }
    if (!ip.contains(":")) {
      return false;
    }
    try {
      // With a ':' in it, InetAddress parses the text as an IPv6 literal and never looks it up.
      InetAddress.getByName(ip);
      return true;
    } catch (final Exception e) {
      return false;
    }
  }
}
