package com.galsanor.botmanager.agent.utils;

import java.util.UUID;

/** Generates the identifiers that the agent hands out */
public class UUIDUtils {

  /**
   * Generates a new session ID.
   *
   * @return A random UUID string
   */
  public static String generateUUID() {
    return UUID.randomUUID().toString();
  }
}
