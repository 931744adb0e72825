/*
 * Drives the agent against one FakeDetectionServer shared by the class. Each test sets the
 * server's reply and runs BotManager, or a BotManagerDetectionService with its own config, on
 * ServletFakes objects. It then checks the redirect, headers and Set-Cookie values written and the
 * query parameters the server received. failsOpen carries Order 1 so it runs before any test has
 * called BotManager.initialize; tests without Order run after it.
 */
package com.galsanor.botmanager.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galsanor.botmanager.agent.ServletFakes.Request;
import com.galsanor.botmanager.agent.ServletFakes.Response;
import com.galsanor.botmanager.agent.api.BotManagerDetectionService;
import com.galsanor.botmanager.agent.config.BotManagerConfig;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Drives the agent the way a caller does: BotManager on servlet-like objects. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BotManagerTest {
  /**
   * Default redirect pages are expected under this URL, e.g. PROTECTION +
   * "/challenge/index.html?", while a screenUrl from the server replaces its "/bm" path.
   */
  private static final String PROTECTION = "https://protect.example/bm";
  private static FakeDetectionServer server;

  @BeforeAll
  static void startServer() throws Exception {
    server = new FakeDetectionServer();
  }

  @AfterAll
  static void stopServer() {
    server.close();
  }

  @BeforeEach
  void resetServer() {
    // The default reply is a pass, so a test that sets no body expects the request let through.
    server.body = "{\"detectionType\":0,\"actionType\":0}";
    server.status = 200;
    server.delayMillis = 0;
    // Clearing lastParams lets a test assert with assertNull that no detection call was made.
    server.lastParams = null;
  }

  /**
   * Base config pointing at the fake server; tests needing other settings extend it and build a
   * BotManagerDetectionService directly instead of going through BotManager.
   */
  private static BotManagerConfig.Builder config() {
    return new BotManagerConfig.Builder()
        .serverUrl(server.url())
        .protectionUrl(PROTECTION)
        .tenantId("t1")
        .domainName("shop.example");
  }

  /** BotManager keeps its first config, so every test initializes it with this one. */
  private static void init() {
    // X-Custom-IP is read by picksClientIp, and AgentUA/2 is checked as the User-Agent the server
    // sees on the detection call.
    BotManager.initialize(config().customIpHeaders("X-Custom-IP").userAgent("AgentUA/2").build());
  }

  private static boolean page(final Request req, final Response resp, final Map<String, String> params) {
    init();
    return BotManager.detectPage(req, resp, params);
  }

  private static String base64(final String value) {
    return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  @Order(1)
  void failsOpen() throws Exception {
    // A deny verdict, so each true below can only come from the agent failing open.
    server.body = "{\"actionType\":1,\"detectionType\":1}";
    assertTrue(BotManager.detectPage(new Request(), new Response()), "not initialized");
    assertNull(server.lastParams);

    server.status = 500;
    final Response resp = new Response();
    assertTrue(page(new Request(), resp, null), "server answers 500");
    assertNull(resp.redirect);

    // No serverUrl is configured; the agent must pass the request without opening the response's
    // writer.
    final BotManagerConfig noServer =
        new BotManagerConfig.Builder().protectionUrl(PROTECTION).tenantId("t1").domainName("d").build();
    final Response untouched = new Response();
    assertTrue(new BotManagerDetectionService(noServer).handleScreenApi(new Request(), untouched, null));
    assertFalse(untouched.writerOpened, "the application may still call getOutputStream");

    // Binding port 0 and closing the socket gives a local port with nothing listening, so the
    // detection call meets a refused connection.
    final int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    final BotManagerConfig down = config().serverUrl("http://127.0.0.1:" + closedPort).build();
    assertTrue(new BotManagerDetectionService(down).handleScreenApi(new Request(), new Response(), null));

    server.status = 200;
    // The server waits 3000 ms while the client allows 300 ms; finishing under 2000 ms shows the
    // client timeout ended the call.
    server.delayMillis = 3000;
    final long start = System.nanoTime();
    final BotManagerConfig slow = config().httpRequestTimeout(300).build();
    assertTrue(new BotManagerDetectionService(slow).handleScreenApi(new Request(), new Response(), null));
    assertTrue((System.nanoTime() - start) / 1_000_000 < 2000, "gives up after httpRequestTimeout");
  }

  @Test
  void pagePassesCleanRequest() {
    // With no IP headers the expected ip is the fake's remoteAddr, and Accept-Language is expected
    // under the hacl parameter.
    final Request req = new Request().header("User-Agent", "Mozilla").header("Accept-Language", "ko");
    final Response resp = new Response();

    assertTrue(page(req, resp, null));

    assertNull(resp.redirect);
    final String sessionId = resp.cookie("BM-session-id");
    // UUID.fromString throws if the session cookie is not a UUID, failing the test.
    UUID.fromString(sessionId);
    assertEquals(BotManager.getAgentVersion(), resp.header("X-BM-Agent-Version"));
    final Map<String, String> sent = server.lastParams;
    assertEquals("t1", sent.get("tenantId"));
    assertEquals("shop.example", sent.get("domainName"));
    assertEquals(sessionId, sent.get("sessionId"));
    assertEquals("Mozilla", sent.get("userAgent"));
    assertEquals("198.51.100.7", sent.get("ip"));
    assertEquals("ko", sent.get("hacl"));
    // These parameters are checked only for presence.
    assertTrue(sent.keySet().containsAll(
        List.of("loginId", "pageUrl", "queryString", "agentTag", "hmtd", "hprtc")));
    assertEquals("AgentUA/2", server.lastUserAgent);
  }

  @Test
  void pageBlocksWithRedirect() {
    // actionType 1 with secondVerifyType 1 is expected to send the browser to the challenge page.
    server.body = "{\"actionType\":1,\"detectionType\":2,\"secondVerifyType\":1}";
    final Response resp = new Response();

    // Per-call params override the config: tenantId t2 and domainName d2 reach both the server and
    // the redirect.
    assertFalse(page(new Request().cookie("BM-session-id", "s-1"), resp,
        Map.of("loginId", "bob", "tenantId", "t2", "domainName", "d2")));

    assertEquals("t2", server.lastParams.get("tenantId"));
    assertTrue(resp.redirect.startsWith(PROTECTION + "/challenge/index.html?serverUrl="
        + URLEncoder.encode(server.url(), StandardCharsets.UTF_8) + "&tenantId=t2&domainName=d2&"), resp.redirect);
    assertTrue(resp.redirect.contains("&sessionId=s-1&"), resp.redirect);
    assertTrue(resp.redirect.contains("&loginId=" + base64("bob") + "&"), resp.redirect);
    assertTrue(resp.redirect.endsWith(
        "&redirectUrl=http%253A%252F%252Fshop.example%252Fproducts%253Fq%253D1"), resp.redirect);

    // A screenUrl starting with '/' is expected to resolve against the protection host, dropping
    // the /bm path.
    server.body = "{\"actionType\":1,\"secondVerifyType\":1,\"screenUrl\":\"/screen/deny\"}";
    final Response screened = new Response();
    assertFalse(page(new Request(), screened, null));
    assertTrue(screened.redirect.startsWith("https://protect.example/screen/deny?serverUrl="), screened.redirect);
  }

  @Test
  void legacyDetectionTypeStillBlocks() {
    // Without actionType, detectionType 1 still blocks, and secondVerifyType 2 selects the captcha
    // page; below, actionType 0 with detectionType 3 still denies.
    server.body = "{\"detectionType\":1,\"secondVerifyType\":2}";
    final Response noActionType = new Response();
    assertFalse(page(new Request(), noActionType, null));
    assertTrue(noActionType.redirect.startsWith(PROTECTION + "/captcha/index.html?"));

    server.body = "{\"actionType\":0,\"detectionType\":3}";
    final Response passWithDetection = new Response();
    assertFalse(page(new Request(), passWithDetection, null));
    assertTrue(passWithDetection.redirect.startsWith(PROTECTION + "/deny/index.html?"));
  }

  @Test
  void apiBlocksWithLocationHeader() {
    server.body = "{\"actionType\":1,\"detectionType\":1}";
    init();
    final Response resp = new Response();

    assertFalse(BotManager.detectApi(new Request(), resp));

    // For API calls a block goes into the X-BotManager-Location header, not sendRedirect, and the
    // CORS headers expose it to cross-origin scripts.
    assertNull(resp.redirect);
    assertTrue(resp.header("X-BotManager-Location").startsWith(PROTECTION + "/deny/index.html?"));
    assertEquals("*", resp.header("Access-Control-Allow-Origin"));
    assertEquals("X-BotManager-Location", resp.header("Access-Control-Expose-Headers"));
  }

  @Test
  void tracksLoginId() {
    final Response named = new Response();
    page(new Request(), named, Map.of("loginId", "alice smith"));
    // The ID is stored in BM-login-id as Base64 of its UTF-8 bytes, while the server receives it
    // plain.
    assertEquals("YWxpY2Ugc21pdGg=", named.cookie("BM-login-id"));
    assertEquals("alice smith", server.lastParams.get("loginId"));

    final Response custom = new Response();
    // customId takes precedence over loginId for both the cookie and the detection call.
    page(new Request(), custom, Map.of("loginId", "a", "customId", "c"));
    assertEquals(base64("c"), custom.cookie("BM-login-id"));
    assertEquals("c", server.lastParams.get("loginId"));

    final Response cleared = new Response();
    // An empty loginId clears the stored ID with an empty cookie value.
    page(new Request().cookie("BM-login-id", base64("bob")), cleared, Map.of("loginId", ""));
    assertEquals("", cleared.cookie("BM-login-id"));

    final Response fromCookie = new Response();
    // With no loginId param the ID is read from the cookie, and no new Set-Cookie is expected.
    page(new Request().cookie("BM-login-id", base64("bob")), fromCookie, null);
    assertEquals("bob", server.lastParams.get("loginId"));
    assertNull(fromCookie.cookie("BM-login-id"));

    final Response raw = new Response();
    // "carol" has five characters, so it cannot be padded Base64; it is used as is and stored
    // again encoded.
    page(new Request().cookie("BM-login-id", "carol"), raw, null);
    assertEquals("carol", server.lastParams.get("loginId"));
    assertEquals(base64("carol"), raw.cookie("BM-login-id"), "a raw id is re-written as Base64");
  }

  @Test
  void picksClientIp() {
    // A clientIp param is expected to win over every header.
    page(new Request().header("X-Forwarded-For", "203.0.113.9"), new Response(), Map.of("clientIp", "192.0.2.1"));
    assertEquals("192.0.2.1", server.lastParams.get("ip"));

    // The configured custom header is read before X-Forwarded-For.
    page(new Request().header("X-Custom-IP", "203.0.113.5").header("X-Forwarded-For", "203.0.113.9"),
        new Response(), null);
    assertEquals("203.0.113.5", server.lastParams.get("ip"));

    // The chain is read left to right, skipping entries that are not addresses, so the IPv6
    // address wins over the later IPv4 and over X-Real-IP.
    page(new Request().header("X-Forwarded-For", "unknown, not-an-ip, 2001:db8::1, 203.0.113.9")
        .header("X-Real-IP", "192.0.2.44"), new Response(), null);
    assertEquals("2001:db8::1", server.lastParams.get("ip"));

    page(new Request().header("X-Forwarded-For", "unknown"), new Response(), null);
    assertEquals("198.51.100.7", server.lastParams.get("ip"));

    final BotManagerConfig direct = config().customIpHeaders("X-Custom-IP").useDirectConnectionIp(true).build();
    new BotManagerDetectionService(direct).handleScreenApi(
        new Request().header("X-Custom-IP", "203.0.113.5"), new Response(), null);
    assertEquals("198.51.100.7", server.lastParams.get("ip"));
  }

  @Test
  void preventsBypass() {
    final BotManagerDetectionService agent =
        new BotManagerDetectionService(config().preventBypass(true).build());
    final long now = Instant.now().getEpochSecond();

    // A first visit with neither state nor cookies goes to the challenge page with fcr=1, without
    // calling the server.
    final Response first = new Response();
    assertFalse(agent.handleScreenApi(new Request(), first, null));
    assertTrue(first.redirect.startsWith(PROTECTION + "/challenge/index.html?") && first.redirect.endsWith("&fcr=1"));
    assertNull(server.lastParams, "no detection call before the challenge");

    final Request solved = new Request();
    // nnbk_state carries "<epoch seconds>:<count>" in three layers of Base64, then URL-encoded
    // because Base64 text may hold '+', '/' and '='.
    solved.queryString = "nnbk_state=" + URLEncoder.encode(base64(base64(base64(now + ":1"))), StandardCharsets.UTF_8);
    final Response passed = new Response();
    assertTrue(agent.handleScreenApi(solved, passed, null));
    final String counter = passed.cookie("c_bk_sid");
    // The c_bk_sid cookie is Base64 of the current ten-digit epoch seconds and count 1; presenting
    // it again should raise the count to 2.
    assertTrue(new String(Base64.getDecoder().decode(counter), StandardCharsets.UTF_8).matches("\\d{10}:1"));

    final Response counted = new Response();
    assertTrue(agent.handleScreenApi(new Request().cookie("c_bk_sid", counter), counted, null));
    assertTrue(new String(Base64.getDecoder().decode(counted.cookie("c_bk_sid")), StandardCharsets.UTF_8).endsWith(":2"));

    final Response exhausted = new Response();
    // A cookie whose count is already 3 is expected to be denied.
    assertFalse(agent.handleScreenApi(new Request().cookie("c_bk_sid", base64(now + ":3")), exhausted, null));
    assertTrue(exhausted.redirect.startsWith(PROTECTION + "/deny/index.html?"));

    final Response expired = new Response();
    // An spf_sid_key stamped an hour in the past or in the future is denied.
    assertFalse(agent.handleScreenApi(new Request().cookie("spf_sid_key", base64(Long.toString(now - 3600))), expired, null));
    assertTrue(expired.redirect.startsWith(PROTECTION + "/deny/index.html?"));
    final Response future = new Response();
    assertFalse(agent.handleScreenApi(new Request().cookie("spf_sid_key", base64(Long.toString(now + 3600))), future, null));
    assertTrue(future.redirect.startsWith(PROTECTION + "/deny/index.html?"));

    // With the challenge bypass cookie off, the state alone passes a request and no c_bk_sid
    // cookie is written.
    final BotManagerDetectionService stateOnly = new BotManagerDetectionService(
        config().preventBypass(true).preventBypassUseChallengeBypassCookie(false).build());
    final Response stateless = new Response();
    assertTrue(stateOnly.handleScreenApi(solved, stateless, null));
    assertNull(stateless.cookie("c_bk_sid"));
    final Request forged = new Request();
    // A state that is not Base64 is denied.
    forged.queryString = "nnbk_state=bogus";
    final Response denied = new Response();
    assertFalse(stateOnly.handleScreenApi(forged, denied, null));
    assertTrue(denied.redirect.startsWith(PROTECTION + "/deny/index.html?"));
    final Request ahead = new Request();
    ahead.queryString = "nnbk_state=" + URLEncoder.encode(base64(base64(base64((now + 3600) + ":1"))), StandardCharsets.UTF_8);
    assertFalse(stateOnly.handleScreenApi(ahead, new Response(), null), "a state stamped in the future");
  }

  @Test
  void agentVersionComesFromPom() {
    // The projectVersion system property must be set when tests run; the expected version is
    // BM-java-agent- followed by it.
    assertEquals("BM-java-agent-" + System.getProperty("projectVersion"), BotManager.getAgentVersion());
  }
}
