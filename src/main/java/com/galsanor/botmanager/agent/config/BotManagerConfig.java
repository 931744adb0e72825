/*
 * Holds the agent's settings as an immutable snapshot, normally produced by the nested Builder.
 * The Builder starts from defaults, records whatever the caller sets and passes everything to the
 * constructor in build(). The constructor is where values are normalized: blank strings become
 * null or the empty literal, too-small numbers are raised to floors, and the IP header array is
 * copied. Getters return the stored values, copying the array again, and isInitialized reports
 * whether the four connection fields survived normalization.
 */
package com.galsanor.botmanager.agent.config;

public class BotManagerConfig {
  /**
   * Null when the supplied value was null or empty; domainName and serverUrl follow the same rule.
   */
  private final String tenantId;
  private final String domainName;
  private final String serverUrl;
  /**
   * Never null: a missing or empty value is stored as the empty string literal, which
   * isInitialized treats as the not-set marker.
   */
  private final String protectionUrl;
  /**
   * Always positive, because zero or negative input becomes 3000, the same value the Builder
   * starts with.
   */
  private final int httpRequestTimeout;
  /**
   * Stored upper-cased, or ERROR when none is given.
   */
  private final String logLevel;

  // Anti-Bypass Configuration Parameters
  private final boolean preventBypass;
  /**
   * At least 1 after construction.
   */
  private final int preventBypassMinutes;
  /**
   * Zero or more, because negative input becomes 0.
   */
  private final int preventBypassGraceSeconds;
  /**
   * At least 1 after construction.
   */
  private final int preventBypassMaxAttempts;
  /**
   * At least 60 after construction; the Builder starts it at 3600.
   */
  private final int preventBypassChallengeBypassCookieMaxAge;
  private final boolean preventBypassUseChallengeBypassCookie;

  // Custom IP extraction configuration for enhanced client identification (optional)
  private final String[] customIpHeaders;
  // Use direct connection IP instead of header-based extraction
  private final boolean useDirectConnectionIp;

  // HTTP client connection pool settings
  private final int keepAliveTimeout;
  /**
   * At least 1 after construction.
   */
  private final int keepAliveMaxConnections;
  /**
   * Never null or empty; it falls back to the same default string the Builder uses.
   */
  private final String userAgent;

  // Asynchronous processing mode
  private final boolean asyncMode;

  /**
   * Public, so it can be called without the Builder, and the same normalization applies either
   * way. Example: httpRequestTimeout -1, keepAliveTimeout 5 and a cookie max age of 30 are stored
   * as 3000, 10 and 60.
   */
  public BotManagerConfig(
      final String tenantId,
      final String domainName,
      final String serverUrl,
      final String protectionUrl,
      final int httpRequestTimeout,
      final String logLevel,
      final boolean preventBypass,
      final int preventBypassMinutes,
      final int preventBypassGraceSeconds,
      final int preventBypassMaxAttempts,
      final int preventBypassChallengeBypassCookieMaxAge,
      final boolean preventBypassUseChallengeBypassCookie,
      final String[] customIpHeaders,
      final boolean useDirectConnectionIp,
      final int keepAliveTimeout,
      final int keepAliveMaxConnections,
      final String userAgent,
      final boolean asyncMode) {
    this.serverUrl = serverUrl != null && !serverUrl.isEmpty() ? serverUrl : null;
    // Empty rather than null, so getProtectionUrl never returns null.
    this.protectionUrl = protectionUrl != null && !protectionUrl.isEmpty() ? protectionUrl : "";
    this.tenantId = tenantId != null && !tenantId.isEmpty() ? tenantId : null;
    this.domainName = domainName != null && !domainName.isEmpty() ? domainName : null;
    this.httpRequestTimeout = httpRequestTimeout > 0 ? httpRequestTimeout : 3000;
    // Uses the default locale and has no blank check, so an empty string stays empty.
    this.logLevel = logLevel != null ? logLevel.toUpperCase() : "ERROR";
    this.preventBypass = preventBypass;
    // Floors: for example, 0 minutes becomes 1, -5 grace seconds becomes 0 and 0 attempts becomes
    // 1.
    this.preventBypassMinutes = Math.max(1, preventBypassMinutes);
    this.preventBypassGraceSeconds = Math.max(0, preventBypassGraceSeconds);
    this.preventBypassMaxAttempts = Math.max(1, preventBypassMaxAttempts);
    this.preventBypassChallengeBypassCookieMaxAge =
        Math.max(60, preventBypassChallengeBypassCookieMaxAge);
    this.preventBypassUseChallengeBypassCookie = preventBypassUseChallengeBypassCookie;
    // Cloned so that later changes to the caller's array do not reach this config; null stays
    // null.
    this.customIpHeaders = customIpHeaders != null ? customIpHeaders.clone() : null;
    this.useDirectConnectionIp = useDirectConnectionIp;
    // Floors of 10 for the timeout and 1 for the pool size, so 0 and -3 become 10 and 1.
    this.keepAliveTimeout = Math.max(10, keepAliveTimeout);
    this.keepAliveMaxConnections = Math.max(1, keepAliveMaxConnections);
    this.userAgent =
        userAgent != null && !userAgent.isEmpty() ? userAgent : "BotManager-Java-Agent/1.0";
    this.asyncMode = asyncMode;
  }

  public String getTenantId() {
    return tenantId;
  }

  public String getDomainName() {
    return domainName;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public String getProtectionUrl() {
    return protectionUrl;
  }

  public int getHttpRequestTimeout() {
    return httpRequestTimeout;
  }

  /**
   * True only when server URL, tenant ID, domain name and protection URL were all non-null and
   * non-empty at construction; any one missing makes it false.
   */
  public boolean isInitialized() {
    return (this.serverUrl != null
        && this.protectionUrl != ""
        && this.tenantId != null
        && this.domainName != null);
  }

  @Deprecated
  public String getLogLevel() {
    return logLevel;
  }

  public boolean isPreventBypass() {
    return preventBypass;
  }

  public int getPreventBypassMinutes() {
    return preventBypassMinutes;
  }

  public int getPreventBypassGraceSeconds() {
    return preventBypassGraceSeconds;
  }

  public int getPreventBypassMaxAttempts() {
    return preventBypassMaxAttempts;
  }

  public int getPreventBypassChallengeBypassCookieMaxAge() {
    return preventBypassChallengeBypassCookieMaxAge;
  }

  public boolean isPreventBypassUseChallengeBypassCookie() {
    return preventBypassUseChallengeBypassCookie;
  }

  /**
   * Returns a fresh copy on each call so callers cannot alter the stored headers; null stays null.
   */
  public String[] getCustomIpHeaders() {
    return customIpHeaders != null ? customIpHeaders.clone() : null;
  }

  public boolean isUseDirectConnectionIp() {
    return useDirectConnectionIp;
  }

  public int getKeepAliveTimeout() {
    return keepAliveTimeout;
  }

  public int getKeepAliveMaxConnections() {
    return keepAliveMaxConnections;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public boolean isAsyncMode() {
    return asyncMode;
  }

  /**
   * Mutable collector of settings in which each setter returns this for chaining. Nothing is
   * validated here; all clamping and defaulting happens in the constructor that build() calls.
   */
  public static class Builder {
    private String tenantId;
    private String domainName;
    private String serverUrl;
    private String protectionUrl;
    /**
     * The constructor's floors still apply on top of these defaults, so for example
     * preventBypassMinutes(0) ends up as 1.
     */
    private int httpRequestTimeout = 3000;
    /**
     * Left null by default, which the constructor turns into ERROR.
     */
    private String logLevel;

    // Anti-Bypass Configuration Parameters (default values)
    private boolean preventBypass = false;
    private int preventBypassMinutes = 5;
    private int preventBypassGraceSeconds = 30;
    private int preventBypassMaxAttempts = 3;
    private int preventBypassChallengeBypassCookieMaxAge = 3600; // 1 hour
    private boolean preventBypassUseChallengeBypassCookie = true;

    // Custom IP extraction configuration (optional)
    private String[] customIpHeaders = null; // No custom headers by default
    private boolean useDirectConnectionIp = false; // Header-based extraction by default

    // HTTP client connection pool settings
    private int keepAliveTimeout = 30; // seconds
    private int keepAliveMaxConnections = 20; // connection pool size
    private String userAgent = "BotManager-Java-Agent/1.0"; // custom User-Agent

    private boolean asyncMode = false; // async mode (default: false)

    public Builder tenantId(final String tenantId) {
      this.tenantId = tenantId;
      return this;
    }

    public Builder domainName(final String domainName) {
      this.domainName = domainName;
      return this;
    }

    public Builder serverUrl(final String serverUrl) {
      this.serverUrl = serverUrl;
      return this;
    }

    public Builder protectionUrl(final String protectionUrl) {
      this.protectionUrl = protectionUrl;
      return this;
    }

    public Builder httpRequestTimeout(final int httpRequestTimeout) {
      this.httpRequestTimeout = httpRequestTimeout;
      return this;
    }

    @Deprecated
    public Builder logLevel(final String logLevel) {
      this.logLevel = logLevel;
      return this;
    }

    // Anti-Bypass Configuration Parameters
    public Builder preventBypass(final boolean preventBypass) {
      this.preventBypass = preventBypass;
      return this;
    }

    public Builder preventBypassMinutes(final int preventBypassMinutes) {
      this.preventBypassMinutes = preventBypassMinutes;
      return this;
    }

    public Builder preventBypassGraceSeconds(final int preventBypassGraceSeconds) {
      this.preventBypassGraceSeconds = preventBypassGraceSeconds;
      return this;
    }

    public Builder preventBypassMaxAttempts(final int preventBypassMaxAttempts) {
      this.preventBypassMaxAttempts = preventBypassMaxAttempts;
      return this;
    }

    public Builder preventBypassChallengeBypassCookieMaxAge(
        final int preventBypassChallengeBypassCookieMaxAge) {
      this.preventBypassChallengeBypassCookieMaxAge = preventBypassChallengeBypassCookieMaxAge;
      return this;
    }

    public Builder preventBypassUseChallengeBypassCookie(
        final boolean preventBypassUseChallengeBypassCookie) {
      this.preventBypassUseChallengeBypassCookie = preventBypassUseChallengeBypassCookie;
      return this;
    }

    // Custom IP extraction configuration (optional)
    public Builder customIpHeaders(final String... customIpHeaders) {
      // A null or empty argument, as in customIpHeaders(), stores null rather than an empty array.
      // A config built through the Builder therefore holds either null or a non-empty copy.
      this.customIpHeaders =
          (customIpHeaders != null && customIpHeaders.length > 0)
              ? customIpHeaders.clone()
              : null;
      return this;
    }

    public Builder useDirectConnectionIp(final boolean useDirectConnectionIp) {
      this.useDirectConnectionIp = useDirectConnectionIp;
      return this;
    }

    // HTTP client connection pool settings (seconds)
    public Builder keepAliveTimeout(final int keepAliveTimeout) {
      this.keepAliveTimeout = keepAliveTimeout;
      return this;
    }

    // Maximum connection pool size
    public Builder keepAliveMaxConnections(final int keepAliveMaxConnections) {
      this.keepAliveMaxConnections = keepAliveMaxConnections;
      return this;
    }

    // Custom User-Agent header (default: "BotManager-Java-Agent/1.0")
    public Builder userAgent(final String userAgent) {
      this.userAgent = userAgent;
      return this;
    }

    // Enable asynchronous mode for non-blocking request processing (default: false)
    public Builder asyncMode(final boolean asyncMode) {
      this.asyncMode = asyncMode;
      return this;
    }

    /**
     * Can be called more than once, and each call creates a new config from the current builder
     * values; the constructor copies the header array again, so later builder changes do not leak
     * into configs already built.
     */
    public BotManagerConfig build() {
      return new BotManagerConfig(
          tenantId,
          domainName,
          serverUrl,
          protectionUrl,
          httpRequestTimeout,
          logLevel,
          preventBypass,
          preventBypassMinutes,
          preventBypassGraceSeconds,
          preventBypassMaxAttempts,
          preventBypassChallengeBypassCookieMaxAge,
          preventBypassUseChallengeBypassCookie,
          customIpHeaders,
          useDirectConnectionIp,
          keepAliveTimeout,
          keepAliveMaxConnections,
          userAgent,
          asyncMode);
    }
  }
}
