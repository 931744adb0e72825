package com.galsanor.botmanager.example;

import com.galsanor.botmanager.agent.BotManager;
import com.galsanor.botmanager.agent.config.BotManagerConfig;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Example caller: embedded Tomcat on port 8080 whose one servlet screens every request with the
 * agent. Start it with: mvn -Pexample compile exec:java
 */
public class ExampleApp {

  /**
   * Initializes the agent and serves until stopped.
   *
   * @param args Not used; settings come from the botmanager.* system properties
   * @throws Exception if Tomcat cannot start
   */
  public static void main(final String[] args) throws Exception {
    BotManager.initialize(
        new BotManagerConfig.Builder()
            .serverUrl(System.getProperty("botmanager.serverUrl", "http://localhost:9090"))
            .protectionUrl(System.getProperty("botmanager.protectionUrl", "http://localhost:9090"))
            .tenantId("example-tenant")
            .domainName("localhost")
            .preventBypass(Boolean.getBoolean("botmanager.preventBypass"))
            .build());

    final Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir("target/example/tomcat");
    tomcat.setPort(8080);
    tomcat.getConnector();
    final Context context = tomcat.addContext("", null);
    Tomcat.addServlet(context, "app", new HttpServlet() {
      @Override
      protected void service(final HttpServletRequest req, final HttpServletResponse resp)
          throws IOException {
        if (req.getRequestURI().startsWith("/api/")) {
          if (BotManager.detectApi(req, resp)) {
            resp.setContentType("application/json");
            resp.getWriter().write("{\"status\":\"ok\"}");
          }
        } else if (BotManager.detectPage(req, resp)) {
          resp.setContentType("text/html");
          resp.getWriter().write("<html><body><h1>Welcome</h1></body></html>");
        }
      }
    });
    context.addServletMappingDecoded("/*", "app");
    tomcat.start();
    tomcat.getServer().await();
  }
}
