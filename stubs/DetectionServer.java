// STAND-IN for the detection server, which cannot be had here. It is not the real server: it
// answers GET /detect with BlockResponse JSON from a plain rule on the userAgent parameter, so that
// the agent and the example can run. Start it with: java stubs/DetectionServer.java [port]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DetectionServer {

  public static void main(final String[] args) throws IOException {
    final int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
    final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/detect", DetectionServer::detect);
    server.start();
    System.out.println("[DetectionServer] stand-in listening on http://localhost:" + port + "/detect");
  }

  private static void detect(final HttpExchange exchange) throws IOException {
    final Map<String, String> params = new HashMap<>();
    final String query = exchange.getRequestURI().getRawQuery();
    if (query != null) {
      for (final String pair : query.split("&")) {
        final String[] parts = pair.split("=", 2);
        params.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
      }
    }
    // The agent encodes the user agent itself before the query string encodes it again.
    final String userAgent = decode(params.getOrDefault("userAgent", ""));

    final String verdict;
    final String body;
    if (userAgent.toLowerCase(Locale.ROOT).contains("bot")) {
      verdict = "deny";
      body = "{\"code\":0,\"detectionType\":1,\"actionType\":1,\"secondVerifyType\":0}";
    } else if (userAgent.isEmpty()) {
      verdict = "challenge";
      body = "{\"code\":0,\"detectionType\":1,\"actionType\":1,\"secondVerifyType\":1}";
    } else {
      verdict = "pass";
      body = "{\"code\":0,\"detectionType\":0,\"actionType\":0}";
    }
    System.out.printf("[DetectionServer] sessionId=%s ip=%s userAgent=%s -> %s%n",
        params.get("sessionId"), params.get("ip"), userAgent, verdict);

    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String decode(final String value) {
    return URLDecoder.decode(value, StandardCharsets.UTF_8);
  }
}
