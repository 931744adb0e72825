/*
 * Neither class implements a servlet interface; they only carry the method names the agent calls.
 * Request fixes the URL parts and remote address and lets tests add headers, cookies and a query
 * string. Response records headers, the redirect and whether the writer was opened.
 */
package com.galsanor.botmanager.agent;

import jakarta.servlet.http.Cookie;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Request and response fakes with the servlet methods that the agent calls through reflection. */
public final class ServletFakes {

  /** An HTTP request to http://shop.example/products?q=1 from a remote address. */
  public static class Request {
    /**
     * Case-insensitive, as HTTP header names are, so a lookup of "user-agent" finds User-Agent.
     */
    public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public final List<Cookie> cookies = new ArrayList<>();
    public String remoteAddr = "198.51.100.7";
    public String serverName = "shop.example";
    public String queryString = "q=1";

    public Request header(final String name, final String value) {
      headers.put(name, value);
      return this;
    }

    public Request cookie(final String name, final String value) {
      cookies.add(new Cookie(name, value));
      return this;
    }

    public String getHeader(final String name) {
      return headers.get(name);
    }

    public Cookie[] getCookies() {
      // Returns null rather than an empty array when there are no cookies, as a servlet container
      // does.
      return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
    }

    public String getRemoteAddr() {
      return remoteAddr;
    }

    public String getRequestURI() {
      return "/products";
    }

    public String getQueryString() {
      return queryString;
    }

    public String getScheme() {
      return "http";
    }

    public String getServerName() {
      return serverName;
    }

    /**
     * Port 80 is the http default; the expected page URL in BotManagerTest carries no port.
     */
    public int getServerPort() {
      return 80;
    }

    public String getMethod() {
      return "GET";
    }

    public String getProtocol() {
      return "HTTP/1.1";
    }
  }

  /** Records the headers and the redirect that the agent sets. */
  public static class Response {
    public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public String redirect;
    public boolean writerOpened;

    /**
     * addHeader keeps earlier values, so several Set-Cookie headers survive; setHeader replaces
     * them.
     */
    public void addHeader(final String name, final String value) {
      headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public void setHeader(final String name, final String value) {
      headers.put(name, new ArrayList<>(List.of(value)));
    }

    public void sendRedirect(final String location) {
      redirect = location;
    }

    /**
     * Marks the writer as opened, letting tests check that the agent left the body to the
     * application.
     */
    public PrintWriter getWriter() {
      writerOpened = true;
      return new PrintWriter(new StringWriter());
    }

    public String header(final String name) {
      final List<String> values = headers.get(name);
      return values == null ? null : values.get(0);
    }

    /** The value that a Set-Cookie header gives the named cookie, or null when none sets it. */
    public String cookie(final String name) {
      for (final String header : headers.getOrDefault("Set-Cookie", List.of())) {
        if (header.startsWith(name + "=")) {
          // Returns the text between "name=" and the first ';', e.g. "BM-session-id=v;
          // Max-Age=31536000; Path=/" gives "v".
          return header.substring(name.length() + 1, header.indexOf(';'));
        }
      }
      return null;
    }
  }

  private ServletFakes() {}
}
