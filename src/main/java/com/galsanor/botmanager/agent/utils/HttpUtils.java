package com.galsanor.botmanager.agent.utils;

import com.galsanor.botmanager.agent.config.BotManagerConfig;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client of the detection server, on one pooled HTTP client per config */
public class HttpUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtils.class);

  private static final Map<BotManagerConfig, CloseableHttpClient> CLIENTS =
      new ConcurrentHashMap<>();

  /**
   * Sends a GET request and returns its body
   *
   * @param url Request URL without query string
   * @param params Query parameters, each key and value URL-encoded on the way
   * @param config Settings of the HTTP client (timeout, keep-alive, pool size, User-Agent)
   * @return Response body as UTF-8 text
   * @throws Exception on a non-2xx status, an I/O failure or a timeout
   */
  public static String sendGet(
      final String url, final Map<String, String> params, final BotManagerConfig config)
      throws Exception {
    final URIBuilder uriBuilder = new URIBuilder(url);
    params.forEach(uriBuilder::addParameter);
    final HttpGet request = new HttpGet(uriBuilder.build());

    return CLIENTS
        .computeIfAbsent(config, HttpUtils::createClient)
        .execute(
            request,
            response -> {
              final int status = response.getCode();
              if (status < 200 || status >= 300) {
                throw new IllegalStateException("Detection server answered HTTP " + status);
              }
              return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            });
  }

  private static CloseableHttpClient createClient(final BotManagerConfig config) {
    final Timeout timeout = Timeout.ofMilliseconds(config.getHttpRequestTimeout());
    LOGGER.debug(
        "[HttpUtils] Creating HTTP client: timeout={}ms, keepAlive={}s, maxConnections={}",
        config.getHttpRequestTimeout(),
        config.getKeepAliveTimeout(),
        config.getKeepAliveMaxConnections());
    return HttpClients.custom()
        .setConnectionManager(
            PoolingHttpClientConnectionManagerBuilder.create()
                .setMaxConnTotal(config.getKeepAliveMaxConnections())
                .setMaxConnPerRoute(config.getKeepAliveMaxConnections())
                .setDefaultConnectionConfig(
                    ConnectionConfig.custom().setConnectTimeout(timeout).build())
                .build())
        .setDefaultRequestConfig(RequestConfig.custom().setResponseTimeout(timeout).build())
        .setKeepAliveStrategy(
            (response, context) -> TimeValue.ofSeconds(config.getKeepAliveTimeout()))
        .setUserAgent(config.getUserAgent())
        .build();
  }
}
