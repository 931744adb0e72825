/*
 * Maps numeric codes to a kind of block page and its path, with NONE carrying no path.
 */
package com.galsanor.botmanager.agent.models;

/**
 * Block Type Enum
 */
public enum BlockType {
  DENY("/deny/index.html"),
  CAPTCHA("/captcha/index.html"),
  BROWSER_CHALLENGE("/challenge/index.html"),
  NONE(null);

  private final String url;

  BlockType(final String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Codes outside the listed sets, such as 0 or 400, give NONE, whose getUrl returns null.
   */
  public static BlockType fromBlockType(final int blockType) {
    return switch (blockType) {
      case 4, 301 -> BROWSER_CHALLENGE;
      case 5 -> CAPTCHA;
      case 1, 2, 3, 6, 7, 11, 12, 13, 14, 71, 99, 300 -> DENY;
      default -> NONE;
    };
  }

  /**
   * Unlike fromBlockType, unknown values such as 7 fall back to DENY and never to NONE.
   */
  public static BlockType fromSecondVerifyType(final int secondVerifyType) {
    return switch (secondVerifyType) {
      case 0 -> DENY;
      case 1 -> BROWSER_CHALLENGE;
      case 2 -> CAPTCHA;
      default -> DENY;
    };
  }
}
