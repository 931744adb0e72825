package com.galsanor.botmanager.agent.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Encodings of the agent's protocol: URI components, Base64 and the anti-bypass cookie values */
public class TransformUtils {

  /**
   * Percent-encodes a value the way JavaScript's encodeURIComponent does (UTF-8, a space becomes
   * "%20").
   *
   * @param value Value to encode
   * @return Encoded value, or "" for null
   */
  public static String encodeUri(final String value) {
    if (value == null) {
      return "";
    }
    // URLEncoder follows form encoding; these replacements turn it into encodeURIComponent.
    return URLEncoder.encode(value, StandardCharsets.UTF_8)
        .replace("+", "%20")
        .replace("%21", "!")
        .replace("%27", "'")
        .replace("%28", "(")
        .replace("%29", ")")
        .replace("%7E", "~");
  }

  /**
   * Decodes a value written by encodeUri; a "+" stays a "+", as in decodeURIComponent.
   *
   * @param value Encoded value
   * @return Decoded value
   */
  public static String decodeUri(final String value) {
    return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  /**
   * Encodes the UTF-8 bytes of a value in standard Base64.
   *
   * @param value Value to encode
   * @return Base64 text
   */
  public static String encodeBase64(final String value) {
    return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Decodes standard Base64 into UTF-8 text.
   *
   * @param value Base64 text
   * @return Decoded value
   * @throws IllegalArgumentException if the value is not Base64
   */
  public static String decodeBase64(final String value) {
    return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
  }

  /**
   * Tells whether a value is well-formed, padded Base64 that decodes.
   *
   * @param value Value to check
   * @return true if the value decodes as Base64
   */
  public static boolean isBase64Encoded(final String value) {
    if (value == null || value.length() % 4 != 0) {
      return false;
    }
    try {
      Base64.getDecoder().decode(value);
      return true;
    } catch (final IllegalArgumentException e) {
      return false;
    }
  }

  /**
   * Transforms a spf_sid_key or c_bk_sid value for storage in its cookie.
   *
   * @param value Plain value
   * @return Stored value
   */
  public static String encodeAntiBypass(final String value) {
    return encodeBase64(value);
  }

  /**
   * Reverses encodeAntiBypass.
   *
   * @param value Stored value
   * @return Plain value
   * @throws IllegalArgumentException if the value was not written by encodeAntiBypass
   */
  public static String decodeAntiBypass(final String value) {
    return decodeBase64(value);
  }
}
