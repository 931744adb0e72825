package com.galsanor.botmanager.agent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/** A detection server on a free localhost port that answers what the test chooses. */
public class FakeDetectionServer implements AutoCloseable {
  private final HttpServer server;
  public volatile String body = "{\"detectionType\":0,\"actionType\":0}";
  public volatile int status = 200;
  public volatile long delayMillis;
  public volatile Map<String, String> lastParams;
  public volatile String lastUserAgent;

  public FakeDetectionServer() throws IOException {
    // Port 0 lets the system pick a free port; url() reads the one chosen.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/detect", exchange -> {
      final Map<String, String> params = new HashMap<>();
      for (final String pair : exchange.getRequestURI().getRawQuery().split("&")) {
        final String[] parts = pair.split("=", 2);
        // Only values are URL-decoded; keys are stored raw.
        params.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
      }
      lastParams = params;
      lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
      try {
        // Sleeping before sending headers lets a test push the reply past the client's timeout.
        Thread.sleep(delayMillis);
      } catch (final InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
