/*
 * Gathers shared cookie names, header names, numeric codes and the detect path in one final
 * holder.
 */
package com.galsanor.botmanager.agent.utils;

/** Constants used throughout the BotManager agent */
public final class Constants {

  // Cookie names
  public static final String COOKIE_SESSION_ID = "BM-session-id";
  public static final String COOKIE_LOGIN_ID = "BM-login-id";
  /**
   * CookieUtils.getCookieValue decodes values read under this name and under
   * CHALLENGE_BYPASS_COOKIE_NAME, and the matching setters encode them before writing.
   */
  public static final String ANTI_BYPASS_COOKIE_NAME = "spf_sid_key";
  public static final String ANTI_BYPASS_QUERY_NAME = "nnbk_state";
  public static final String ANTI_BYPASS_QUERY_FCR = "fcr";
  /**
   * BlockType.fromBlockType maps 300 to DENY and 301 to BROWSER_CHALLENGE.
   */
  public static final Integer ANTI_BYPASS_DENY_BLOCK_TYPE = 300;
  public static final Integer ANTI_BYPASS_CHALLENGE_BLOCK_TYPE = 301;

  // Session ID検証失敗時のブロックタイプ
  public static final Integer SESSION_ID_INVALID_BLOCK_TYPE = 400;

  // Challengeバイパスクッキー
  public static final String CHALLENGE_BYPASS_COOKIE_NAME = "c_bk_sid";
  /**
   * Separate from the configurable challenge bypass max age in BotManagerConfig, which starts at
   * 3600 seconds and is at least 60.
   */
  public static final int CHALLENGE_BYPASS_COOKIE_MAX_AGE = 86400; // 24時間

  // Headers
  public static final String HEADER_LOCATION = "X-BotManager-Location";
  public static final String BM_AGENT_VERSION = "X-BM-Agent-Version";

  // Action types
  public static final class ActionType {
    /**
     * When BlockResponse has no actionType, it holds null rather than PASS.
     */
    public static final int PASS = 0;
    public static final int DENY = 1;
    public static final int CHALLENGE = 2;
    public static final int CAPTCHA = 3;
  }

  // Cookie settings
  public static final int COOKIE_MAX_AGE = 31536000; // 1 year

  // API endpoints
  public static final String API_DETECT = "/detect";

  public static final String AGENT_NAME = "BM-java-agent";
}
