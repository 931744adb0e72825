/*
 * Decides for each incoming request whether it may proceed or must be sent to a protection page,
 * working on the request and response as plain Objects through reflection. Both public entry
 * points run the same chain: a configuration check, an optional anti-bypass check on cookies and
 * the nnbk_state query parameter, then a GET to the detection server whose JSON answer is mapped
 * to BlockResponse. A true result tells the caller to keep handling the request; false means a
 * redirect or a location header has already been written. Session and login ids live in cookies
 * that are read and rewritten along the way.
 */
package com.galsanor.botmanager.agent.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galsanor.botmanager.agent.BotManager;
import com.galsanor.botmanager.agent.config.BotManagerConfig;
import com.galsanor.botmanager.agent.models.BlockResponse;
import com.galsanor.botmanager.agent.models.BlockType;
import com.galsanor.botmanager.agent.utils.Constants;
import com.galsanor.botmanager.agent.utils.CookieUtils;
import com.galsanor.botmanager.agent.utils.HeaderCollectionUtils;
import com.galsanor.botmanager.agent.utils.HttpUtils;
import com.galsanor.botmanager.agent.utils.IPUtils;
import com.galsanor.botmanager.agent.utils.RequestUtils;
import com.galsanor.botmanager.agent.utils.TransformUtils;
import com.galsanor.botmanager.agent.utils.UUIDUtils;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only fields are the config and the mapper, both set once in the constructor, so all
 * per-request data moves through method arguments.
 */
public class BotManagerDetectionService {

	private static final Logger LOGGER = LoggerFactory.getLogger(BotManagerDetectionService.class);
	private final BotManagerConfig config;
	/**
	 * Used only to turn the detection server's JSON reply into a BlockResponse.
	 */
	private final ObjectMapper objectMapper;

	public BotManagerDetectionService(BotManagerConfig config) {
		this.config = config;
		this.objectMapper = new ObjectMapper();
		LOGGER.info("[BotManager] DetectionService initialized");
	}

	/**
	 * Treats the call as a page request, so a block ends in sendRedirect. Any exception is logged
	 * and the method returns true, so a failure anywhere in detection lets the request through
	 * instead of blocking it.
	 */
	public boolean handleScreenApi(Object request, Object response, Map<String, String> params) {
		try {
			return processDetection(request, response, true, params);
		} catch (Exception e) {
			handleException(e, "handleScreenApi");
			return true;
		}
	}

	/**
	 * Same flow with isPageRequest false, so a block is signalled through response headers rather
	 * than a redirect; errors also let the request through.
	 */
	public boolean handleConsoleApi(Object request, Object response, Map<String, String> params) {
		try {
			return processDetection(request, response, false, params);
		} catch (Exception e) {
			handleException(e, "handleConsoleApi");
			return true;
		}
	}

	/**
	 * The anti-bypass step runs before the detection server is contacted, so a request it
	 * redirects never reaches the server.
	 */
	private boolean processDetection(Object request, Object response, boolean isPageRequest, Map<String, String> params) throws Exception {
		// Without an initialized config the request passes untouched and nothing is written to the
		// response.
		if (!isConfigInitialized(response)) {
			return true;
		}

		// Anti bypass check
		if (config.isPreventBypass()) {
			if (!handleAntiBypass(request, response, isPageRequest)) {
				return false;
			}
		}

		return continueDetection(request, response, isPageRequest, params);
	}

	private boolean continueDetection(Object request, Object response, boolean isPageRequest, Map<String, String> params) throws Exception {
		String sessionId = getSessionId(request, response);
		// Per-call params override the configured tenant and domain; a null map or a missing key
		// falls back to config.
		String domainName = (params != null && params.get("domainName") != null) ? params.get("domainName") : config.getDomainName();
		String tenantId = (params != null && params.get("tenantId") != null) ? params.get("tenantId") : config.getTenantId();
		// A null or empty client IP here makes sendDetectionRequest derive one from the request
		// headers.
		String clientIp = (params != null) ? params.get("clientIp") : null;

		// Presence of the key, not a non-empty value, decides whether the caller is taking charge
		// of the user id.
		boolean hasLoginId = params != null && params.containsKey("loginId");
		boolean hasCustomId = params != null && params.containsKey("customId");
		String loginId = hasLoginId ? params.get("loginId") : "";
		String customId = hasCustomId ? params.get("customId") : "";

		// A non-empty customId wins over loginId; with loginId "alice" and customId "" the user id
		// is "alice".
		String userId = !customId.isEmpty() ? customId : loginId;

		String cookieLoginId = getLoginId(request, response);
		// With neither key supplied the cookie is the source of truth; otherwise the params are,
		// and the cookie is cleared or rewritten to match. Cookie "bob" with param loginId "alice"
		// rewrites the cookie to "alice".
		if (!hasLoginId && !hasCustomId) {
			userId = cookieLoginId;
		} else {
			if (userId.isEmpty()) {
				if (!cookieLoginId.isEmpty()) {
					CookieUtils.setLoginCookie(request, response, "", Constants.COOKIE_MAX_AGE);
					LOGGER.debug("[BotManager] Clearing login cookie as userId is empty");
				}
			} else {
				if (!userId.equals(cookieLoginId)) {
					CookieUtils.setLoginCookie(request, response, userId, Constants.COOKIE_MAX_AGE);
					LOGGER.debug("[BotManager] Updating login cookie. Previous: {}, New: {}", cookieLoginId, userId);
				}
			}
		}

		invokeMethod(response, "addHeader", new Class<?>[] { String.class, String.class },
				new Object[] { "X-BM-Agent-Version", BotManager.getAgentVersion() });

		// tenantId and domainName go into the details map so buildRedirectUrl uses these per-call
		// values instead of the config defaults it falls back to.
		Map<String, String> requestDetails = extractRequestDetails(request, isPageRequest);
		requestDetails.put("tenantId", tenantId);
		requestDetails.put("domainName", domainName);

		BlockResponse detectionResult = sendDetectionRequest(request, response, sessionId, userId, domainName, tenantId, requestDetails, clientIp);

		// Check ActionType first
		if (detectionResult.getActionType() != null) {
			int actionType = detectionResult.getActionType();

			// Any action type other than PASS blocks, whatever the detection type says.
			if (actionType != Constants.ActionType.PASS) {
				String redirectUrl;
				// A screenUrl from the server is joined to the protection URL's origin only;
				// without one, the BlockType path for secondVerifyType is appended to the full
				// protection URL.
				if (detectionResult.getScreenUrl() != null && !detectionResult.getScreenUrl().isEmpty()) {
					String baseRedirectUrl = buildBaseUrlFromScreenUrl(detectionResult.getScreenUrl());
					redirectUrl = buildRedirectUrl(request, baseRedirectUrl, detectionResult, sessionId, userId, requestDetails, null);
				} else {
					BlockType blockType = BlockType.fromSecondVerifyType(detectionResult.getSecondVerifyType());
					String baseRedirectUrl = config.getProtectionUrl() + blockType.getUrl();
					redirectUrl = buildRedirectUrl(request, baseRedirectUrl, detectionResult, sessionId, userId, requestDetails, null);
				}

				LOGGER.info("[BotManager] Block detected (actionType: {}) for sessionId: {}, redirecting to: {}",
						actionType,
						sessionId,
						redirectUrl);
				redirectResponse(response, isPageRequest, redirectUrl);
				return false;
			} else {
				// PASS with a positive detection type does not return here; it falls through to
				// the detectionType check below, which then blocks.
				if (detectionResult.getDetectionType() <= 0) {
					LOGGER.debug("[BotManager] ActionType PASS (0) for sessionId: {}", sessionId);
					return true;
				}

				LOGGER.debug(
						"[BotManager] ActionType PASS but detectionType > 0 ({}), using legacy logic for sessionId: {}",
						detectionResult.getDetectionType(),
						sessionId);
			}
		}

		// Reached when the server sent no action type, or sent PASS with a positive detection
		// type.
		if (detectionResult.getDetectionType() > 0) {
			String redirectUrl;
			if (detectionResult.getScreenUrl() != null && !detectionResult.getScreenUrl().isEmpty()) {
				String baseRedirectUrl = buildBaseUrlFromScreenUrl(detectionResult.getScreenUrl());
				redirectUrl = buildRedirectUrl(request, baseRedirectUrl, detectionResult, sessionId, userId, requestDetails, null);
			} else {
				BlockType blockType = BlockType.fromSecondVerifyType(detectionResult.getSecondVerifyType());
				String baseRedirectUrl = config.getProtectionUrl() + blockType.getUrl();
				redirectUrl = buildRedirectUrl(request, baseRedirectUrl, detectionResult, sessionId, userId, requestDetails, null);
			}

			LOGGER.info("[BotManager] Block detected (detectionType: {}) for sessionId: {}, redirecting to: {}", 
					detectionResult.getDetectionType(), sessionId, redirectUrl);
			redirectResponse(response, isPageRequest, redirectUrl);
			return false;
		}

		LOGGER.debug("[BotManager] No block detected for sessionId: {}", sessionId);
		return true;
	}

	/**
	 * Anti-bypass handling
	 * Returns true if processing should continue, false if redirect was handled
	 */
	private boolean handleAntiBypass(Object request, Object response, boolean isPageRequest) throws Exception {
		// Valid spf_sid_key passes and invalid denies; with the bypass cookie disabled, nnbk_state
		// alone decides; otherwise a c_bk_sid count below the limit is incremented, a valid
		// nnbk_state starts a new count, and anything else gets the browser challenge.
		String spfSidKey = CookieUtils.getCookieValue(request, "spf_sid_key");
		String challengeBypassKey = CookieUtils.getCookieValue(request, "c_bk_sid"); // Cookie format: "timestamp:count"
		String nnbkState = RequestUtils.getQueryParameter(request, "nnbk_state");

		int maxAttempts = config.getPreventBypassMaxAttempts();
		boolean useChallengeBypassCookie = config.isPreventBypassUseChallengeBypassCookie();
		int cBkCount = 0;
		int cBkMaxAge = config.getPreventBypassChallengeBypassCookieMaxAge();

		// spf_sid_key check
		if (spfSidKey != null && !spfSidKey.isEmpty()) {
			if (!validateSpfSidKey(spfSidKey)) {
				redirectToBlockPage(request, response, BlockType.DENY, isPageRequest, null, Constants.ANTI_BYPASS_DENY_BLOCK_TYPE);
				return false;
			}
			return true;
		}

		// Without the challenge bypass cookie, only nnbk_state is checked
		if (!useChallengeBypassCookie) {
			if (nnbkState != null && !nnbkState.isEmpty()) {
				if (validateNnbkState(nnbkState)) {
					return true;
				} else {
					redirectToBlockPage(request, response, BlockType.DENY, isPageRequest, null, Constants.ANTI_BYPASS_DENY_BLOCK_TYPE);
					return false;
				}
			}

			// The challenge redirect carries fcr=1 on top of the usual query parameters.
			redirectToBlockPage(request, response, BlockType.BROWSER_CHALLENGE, isPageRequest, "fcr=1", Constants.ANTI_BYPASS_CHALLENGE_BLOCK_TYPE);
			return false;
		}

		// c_bk_sid cookie exists and has valid count - increment and save
		if (nnbkState != null && !nnbkState.isEmpty() && challengeBypassKey != null && !challengeBypassKey.isEmpty()) {
			// The value must split into exactly two parts, and only the second, the count, is
			// read. With maxAttempts 3, "T:2" becomes "now:3" and passes, and the next request
			// sees 3 >= 3 and is denied.
			String[] parts = challengeBypassKey.split(":");
			if (parts.length == 2) {
				try {
					cBkCount = Integer.parseInt(parts[1]);
					if (cBkCount >= maxAttempts) {
						redirectToBlockPage(request, response, BlockType.DENY, isPageRequest, null, Constants.ANTI_BYPASS_DENY_BLOCK_TYPE);
						return false;
					}
					
					int newCount = cBkCount + 1;
					long nowTimestamp = Instant.now().getEpochSecond();
					String newCBkValue = nowTimestamp + ":" + newCount;
					CookieUtils.setChallengeBypassCookie(request, response, newCBkValue, cBkMaxAge);
					LOGGER.debug("[BotManager] Anti-bypass: Incremented c_bk_sid count to {}", newCount);
					return true;
				} catch (NumberFormatException e) {
					LOGGER.warn("[BotManager] Invalid c_bk_sid format: {}", challengeBypassKey);
				}
			}
		}

		// c_bk_sid cookie exists and has valid count - increment and save
		if (challengeBypassKey != null && !challengeBypassKey.isEmpty()) {
			// A cookie that parses can only get here when nnbk_state is absent, since otherwise
			// the block above has already returned; a cookie of the wrong shape falls through to
			// the first-time path.
			String[] parts = challengeBypassKey.split(":");
			if (parts.length == 2) {
				try {
					cBkCount = Integer.parseInt(parts[1]);
					if (cBkCount >= maxAttempts) {
						redirectToBlockPage(request, response, BlockType.DENY, isPageRequest, null, Constants.ANTI_BYPASS_DENY_BLOCK_TYPE);
						return false;
					}
					
					int newCount = cBkCount + 1;
					long nowTimestamp = Instant.now().getEpochSecond();
					String newCBkValue = nowTimestamp + ":" + newCount;
					CookieUtils.setChallengeBypassCookie(request, response, newCBkValue, cBkMaxAge);
					return true;
				} catch (NumberFormatException e) {
					LOGGER.warn("[BotManager] Invalid c_bk_sid format: {}", challengeBypassKey);
				}
			}
		}

		// First time challenge - validate nnbk_state, then set cookie and pass (count starts from here)
		if (nnbkState != null && !nnbkState.isEmpty()) {
			if (validateNnbkState(nnbkState)) {
				long nowTimestamp = Instant.now().getEpochSecond();
				// The count starts at 1, so with maxAttempts 3 two more passes through the
				// increment path are allowed before denial.
				String challengeBypassValue = nowTimestamp + ":1";
				CookieUtils.setChallengeBypassCookie(request, response, challengeBypassValue, cBkMaxAge);
				return true;
			} else {
				redirectToBlockPage(request, response, BlockType.DENY, isPageRequest, null, Constants.ANTI_BYPASS_DENY_BLOCK_TYPE);
				return false;
			}
		}
		redirectToBlockPage(request, response, BlockType.BROWSER_CHALLENGE, isPageRequest, "fcr=1", Constants.ANTI_BYPASS_CHALLENGE_BLOCK_TYPE);
		return false;
	}

	/**
	 * Only the block type is set on the BlockResponse passed to buildRedirectUrl, and the session
	 * and login ids are sent empty, so these redirects carry no user identity.
	 */
	private void redirectToBlockPage(Object request, Object response, BlockType blockType, boolean isPageRequest, String extraQueryParameter, Integer blockTypeValue) throws Exception {
		BlockResponse tempResponse = new BlockResponse();
		tempResponse.setBlockType(blockTypeValue);
		Map<String, String> requestDetails = extractRequestDetails(request, isPageRequest);
		String baseRedirectUrl = config.getProtectionUrl() + blockType.getUrl();
		String redirectUrl = buildRedirectUrl(request, baseRedirectUrl, tempResponse, "", "", requestDetails, extraQueryParameter);
		LOGGER.info("[BotManager] Redirecting to {} page: {}", blockType.name(), redirectUrl);
		redirectResponse(response, isPageRequest, redirectUrl);
	}

	/**
	 * The cookie value is epoch seconds. It is valid if at most minutes*60+grace seconds old and
	 * at most grace seconds ahead; with 10 minutes and 30 s grace, now-600 passes, now-700 fails
	 * and now+40 fails.
	 */
	private boolean validateSpfSidKey(String spfSidKey) {
		try {
			long timestamp = Long.parseLong(spfSidKey);
			long currentTime = Instant.now().getEpochSecond();
			long validitySeconds = (config.getPreventBypassMinutes() * 60) + config.getPreventBypassGraceSeconds();
			boolean isValid = (currentTime - timestamp) <= validitySeconds && (timestamp - currentTime) <= config.getPreventBypassGraceSeconds();
			if (!isValid) {
				LOGGER.debug("[BotManager] spf_sid_key timestamp expired or ahead of now: {}", spfSidKey);
			}
			return isValid;
		} catch (NumberFormatException e) {
			LOGGER.warn("[BotManager] Invalid spf_sid_key format: {}", spfSidKey);
			return false;
		} catch (Exception e) {
			LOGGER.error("[BotManager] Error validating spf_sid_key: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * The parameter is Base64-decoded three times, must then read as ten digits followed by ":1",
	 * and its timestamp goes through the same age and clock-skew window as spf_sid_key. Any
	 * decoding or parsing exception yields false.
	 */
	private boolean validateNnbkState(String nnbkState) {
		try {
			String decoded = TransformUtils.decodeBase64(nnbkState);
			decoded = TransformUtils.decodeBase64(decoded);
			decoded = TransformUtils.decodeBase64(decoded);
			
			LOGGER.debug("[BotManager] Decoded nnbk_state: {}", decoded);
			
			if (!decoded.matches("\\d{10}:1")) {
				LOGGER.warn("[BotManager] Invalid nnbk_state format: {}", decoded);
				return false;
			}
			
			String[] parts = decoded.split(":");
			long timestamp = Long.parseLong(parts[0]);
			long currentTime = Instant.now().getEpochSecond();
			long validitySeconds = (config.getPreventBypassMinutes() * 60) + config.getPreventBypassGraceSeconds();
			boolean isValid = (currentTime - timestamp) <= validitySeconds && (timestamp - currentTime) <= config.getPreventBypassGraceSeconds();
			if (!isValid) {
				LOGGER.debug("[BotManager] nnbk_state timestamp expired or ahead of now: {}", nnbkState);
			}
			return isValid;
		} catch (Exception e) {
			LOGGER.error("[BotManager] Error validating nnbk_state: {} - {}", nnbkState, e.getMessage());
			return false;
		}
	}

	/**
	 * Walks the request's cookies by reflection and reports whether any has the given name; no
	 * cookies or any reflection error gives false.
	 */
	private boolean hasCookieKey(Object request, String key) {
		try {
			Object[] cookies = invokeMethod(request, "getCookies", null, null);
			if (cookies != null) {
				for (Object cookie : cookies) {
					String cookieName = invokeMethod(cookie, "getName", null, null);
					if (key.equals(cookieName)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("[BotManager] Failed to check cookie key: {}", e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Page requests get a real redirect. Other requests get the target in a custom header, and
	 * browsers only let script read a custom header across origins when
	 * Access-Control-Expose-Headers names it.
	 */
	private void redirectResponse(Object response, boolean isPageRequest, String redirectUrl) throws Exception {
		if (isPageRequest) {
			invokeMethod(response, "sendRedirect", new Class<?>[] { String.class }, new Object[] { redirectUrl });
		} else {
			invokeMethod(response, "setHeader", new Class<?>[] { String.class, String.class },
					new Object[] { "X-BotManager-Location", redirectUrl });
			invokeMethod(response, "setHeader", new Class<?>[] { String.class, String.class },
					new Object[] { "Access-Control-Allow-Origin", "*" });
			invokeMethod(response, "setHeader", new Class<?>[] { String.class, String.class },
					new Object[] { "Access-Control-Expose-Headers", "X-BotManager-Location" });
		}
	}

	/**
	 * The loginId argument receives the resolved user id from continueDetection, which may come
	 * from customId.
	 */
	private BlockResponse sendDetectionRequest(Object request, Object response, String sessionId, String loginId, String domainName, String tenantId,
			Map<String, String> requestDetails, String providedClientIp) throws Exception {
		String userAgent = invokeMethod(request, "getHeader", new Class<?>[] { String.class }, new Object[] { "User-Agent" });
		String clientIp = (providedClientIp != null && !providedClientIp.isEmpty()) ? providedClientIp : getClientIp(request);
		String encodedUserAgent = TransformUtils.encodeUri(userAgent);

		Map<String, String> params = new HashMap<>();
		params.put("tenantId", tenantId);
		params.put("domainName", domainName);
		params.put("loginId", loginId != null ? loginId : "");
		params.put("sessionId", sessionId);
		params.put("pageUrl", requestDetails.get("pageUrl"));
		// queryString in requestDetails is already URI-encoded by extractRequestDetails, so it is
		// encoded a second time here, while pageUrl is sent as it was stored.
		params.put("queryString", TransformUtils.encodeUri(requestDetails.get("queryString")));
		params.put("userAgent", encodedUserAgent);
		params.put("ip", clientIp);
		params.put("agentTag", BotManager.getAgentVersion());

		// 추가 헤더 수집
		Map<String, String> additionalHeaders = HeaderCollectionUtils.collectAdditionalHeaders(request);
		// Added after the fixed keys, so a collected header with the same key replaces the fixed
		// value.
		params.putAll(additionalHeaders);

		LOGGER.debug("[BotManager] Sending detection request with params: {}", params);
		String detectionUrl = config.getServerUrl() + "/detect";
		String jsonResponse = HttpUtils.sendGet(detectionUrl, params, config);
		LOGGER.debug("[BotManager] Detection server response: {}", jsonResponse);

		// A reply that does not parse throws, and the public handler then lets the request
		// through.
		return objectMapper.readValue(jsonResponse, BlockResponse.class);
	}

	/**
	 * A false result only logs a warning; processDetection then passes the request.
	 */
	private boolean isConfigInitialized(Object response) throws Exception {
		if (!config.isInitialized()) {
			LOGGER.warn("[BotManager] Configuration not initialized");
			return false;
		}
		return true;
	}

	/**
	 * When direct-connection IP is configured, proxy headers are ignored and only the socket
	 * address is handed to IPUtils.
	 */
	private String getClientIp(Object request) throws Exception {
		String remoteAddr = invokeMethod(request, "getRemoteAddr", null, null);
		
		// DirectConnection IP 설정 확인
		if (config.isUseDirectConnectionIp()) {
			return IPUtils.getBestClientIP(null, remoteAddr, null, true);
		}
		
		// 헤더 우선순위 기반 IP 추출
		// 기본 헤더 + 커스텀 헤더 수집
		String[] headers = {
				"X-Forwarded-For", "X-Real-IP", "CF-Connecting-IP", "True-Client-IP",
				"X-Client-IP", "X-Cluster-Client-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP",
				"HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR"
		};
		
		// 헤더 값 수집
		String[] headerValues = new String[headers.length];
		// Absent headers leave null entries; values keep the array's order when passed to IPUtils.
		for (int i = 0; i < headers.length; i++) {
			headerValues[i] = invokeMethod(request, "getHeader", new Class<?>[] { String.class }, new Object[] { headers[i] });
		}
		
		// IPUtils.getBestClientIP() 호출
		// 커스텀 헤더도 함께 전달
		String[] customHeaderValues = null;
		String[] customHeaders = config.getCustomIpHeaders();
		if (customHeaders != null && customHeaders.length > 0) {
			customHeaderValues = new String[customHeaders.length];
			for (int i = 0; i < customHeaders.length; i++) {
				customHeaderValues[i] = invokeMethod(request, "getHeader", new Class<?>[] { String.class }, new Object[] { customHeaders[i] });
			}
		}
		
		return IPUtils.getBestClientIP(headerValues, remoteAddr, customHeaderValues, false);
	}

	/**
	 * Build base redirect URL from screenUrl
	 * @param screenUrl path from server response (e.g., /challenge or /deny)
	 * @return full URL (e.g., https://protection.example/challenge)
	 */
	private String buildBaseUrlFromScreenUrl(String screenUrl) {
		String protectionUrl = config.getProtectionUrl();
		int protocolEnd = protectionUrl.indexOf("://");
		if (protocolEnd == -1) {
			LOGGER.warn("[BotManager] Invalid protectionUrl format: {}", protectionUrl);
			return protectionUrl + (screenUrl.startsWith("/") ? "" : "/") + screenUrl;
		}
		
		// The search starts after "://" so the slashes of the scheme separator are not taken as
		// the path start.
		int pathStart = protectionUrl.indexOf('/', protocolEnd + 3);
		String baseOrigin;
		if (pathStart == -1) {
			baseOrigin = protectionUrl;
		} else {
			baseOrigin = protectionUrl.substring(0, pathStart);
		}
		
		if (screenUrl.startsWith("/")) {
			return baseOrigin + screenUrl;
		} else {
			return baseOrigin + "/" + screenUrl;
		}
	}

	/**
	 * Build redirect URL with detection parameters
	 * @param request HTTP request
	 * @param baseRedirectUrl base URL to redirect user to
	 * @param detectionResult response from detection server
	 * @param sessionId current session ID
	 * @param loginId current user's login ID
	 * @param requestDetails extracted request details
	 * @param extraQueryParameter appended to the query as given (optional, e.g., fcr=1)
	 * @return redirect URL with query parameters
	 */
	private String buildRedirectUrl(Object request, String baseRedirectUrl, BlockResponse detectionResult, String sessionId, String loginId,
			Map<String, String> requestDetails, String extraQueryParameter) {
		// Only serverUrl, loginId and redirectUrl are encoded here; pageUrl and queryString arrive
		// already encoded, and the remaining values are appended as they are. The login id is
		// Base64-encoded first, so "alice" becomes "YWxpY2U=" before URI encoding.
		StringBuilder redirectUrl = new StringBuilder(baseRedirectUrl)
				.append("?serverUrl=").append(TransformUtils.encodeUri(config.getServerUrl()))
				.append("&tenantId=").append(requestDetails.getOrDefault("tenantId", config.getTenantId()))
				.append("&domainName=").append(requestDetails.getOrDefault("domainName", config.getDomainName()))
				.append("&detectionType=").append(detectionResult.getDetectionType())
				.append("&pageUrl=").append(requestDetails.get("pageUrl"))
				.append("&queryString=").append(requestDetails.get("queryString"))
				.append("&sessionId=").append(sessionId)
				.append("&agentTag=").append(BotManager.getAgentVersion())
				.append("&loginId=").append(TransformUtils.encodeUri(TransformUtils.encodeBase64(loginId)));

		redirectUrl.append("&redirectUrl=").append(TransformUtils.encodeUri(requestDetails.get("redirectUrl")));
		// The extra parameter is appended raw, so callers must pass a ready "key=value" pair.
		if (extraQueryParameter != null && !extraQueryParameter.isEmpty()) {
			redirectUrl.append("&").append(extraQueryParameter);
		}

		return redirectUrl.toString();
	}

	/**
	 * Only a missing cookie triggers a new UUID; an empty cookie value is kept. A new id is used
	 * for this same request as well as set in the response.
	 */
	private String getSessionId(Object request, Object response) {
		String sessionId = CookieUtils.getCookieValue(request, "BM-session-id");
		if (sessionId == null) {
			sessionId = UUIDUtils.generateUUID();
			CookieUtils.setSessionCookie(request, response, sessionId);
			LOGGER.debug("[BotManager] Setting session cookie for sessionId: {}", sessionId);
		}
		return sessionId;
	}

	/**
	 * Returns "" when the cookie is absent, which continueDetection relies on for its isEmpty
	 * checks. A value that does not look like Base64 is taken as plain and written back through
	 * setLoginCookie; a decoding error returns the raw cookie value.
	 */
	private String getLoginId(Object request, Object response) {
		String encodedLoginId = CookieUtils.getCookieValue(request, "BM-login-id");
		if (encodedLoginId != null) {
			try {
				String uriDecodedLoginId = TransformUtils.decodeUri(encodedLoginId);

				if (TransformUtils.isBase64Encoded(uriDecodedLoginId)) {
					return TransformUtils.decodeBase64(uriDecodedLoginId);
				} else {
					// Base64가 아니면 계정ID가 그대로 들어온 경우이므로 Base64로 인코딩하여 쿠키 갱신
					CookieUtils.setLoginCookie(request, response, uriDecodedLoginId, Constants.COOKIE_MAX_AGE); // 1년 유효
					return uriDecodedLoginId;
				}
			} catch (Exception e) {
				LOGGER.error("[BotManager] Invalid login ID format, using raw value: {}", encodedLoginId);
				return encodedLoginId;
			}
		}
		return "";
	}

	private void handleException(Exception e, String methodName) {
		LOGGER.error("[BotManager] Exception in {}: {}", methodName, e.getMessage(), e);
	}

	/**
	 * Request detail extraction
	 */
	private Map<String, String> extractRequestDetails(Object request, boolean isPageRequest) {
		// Each request property is read in its own try, so one failure keeps the defaults for that
		// property and still builds the rest.
		Map<String, String> details = new HashMap<>();
		String requestUri = "";
		String queryString = "";
		String scheme = "http";
		String host = "";
		int port = -1;

		try {
			requestUri = invokeMethod(request, "getRequestURI", null, null);
		} catch (Exception e) {
			LOGGER.error("[BotManager] Failed to retrieve request URI: {}", e.getMessage(), e);
		}

		try {
			queryString = invokeMethod(request, "getQueryString", null, null);
			if (queryString == null) {
				queryString = "";
			} else if (queryString.startsWith("?")) {
				queryString = queryString.substring(1);
			}
		} catch (Exception e) {
			LOGGER.error("[BotManager] Failed to retrieve query string: {}", e.getMessage(), e);
			queryString = "";
		}

		try {
			scheme = invokeMethod(request, "getScheme", null, null);
			host = invokeMethod(request, "getServerName", null, null);
			port = invokeMethod(request, "getServerPort", null, null);
		} catch (Exception e) {
			LOGGER.error("[BotManager] Failed to retrieve scheme, host, or port: {}", e.getMessage(), e);
		}

		StringBuilder fullUrl = new StringBuilder();
		fullUrl.append(scheme).append("://").append(host);
		if (port != -1 && !("http".equals(scheme) && port == 80) && !("https".equals(scheme) && port == 443)) {
			fullUrl.append(":").append(port);
		}
		if (requestUri != null) {
			fullUrl.append(requestUri);
		}
		if (!queryString.isEmpty()) {
			fullUrl.append("?").append(queryString);
		}

		// All three values are URI-encoded once here, and later code appends pageUrl and
		// queryString to URLs without encoding them again.
		details.put("pageUrl", TransformUtils.encodeUri(requestUri));
		details.put("queryString", TransformUtils.encodeUri(queryString));
		details.put("redirectUrl", TransformUtils.encodeUri(fullUrl.toString()));

		return details;
	}

	/**
	 * getMethod finds only public methods, resolved on the runtime class with the exact parameter
	 * types; null arrays mean a no-argument call. The result is cast to whatever the caller
	 * expects, so a type mismatch shows up as ClassCastException at the call site, and an
	 * exception thrown by the target arrives wrapped in InvocationTargetException.
	 */
	private <T> T invokeMethod(Object obj, String methodName, Class<?>[] paramTypes, Object[] args) throws Exception {
		paramTypes = (paramTypes != null) ? paramTypes : new Class<?>[0];
		args = (args != null) ? args : new Object[0];
		Method method = obj.getClass().getMethod(methodName, paramTypes);
		return (T) method.invoke(obj, args);
	}
}
