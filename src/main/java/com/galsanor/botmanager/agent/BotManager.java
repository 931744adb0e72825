/*
 * Static facade over one shared detection service, which is built from a config on the first
 * initialize call, and routes page and API checks to it. Calls made before initialize, and any
 * exception thrown during a check, are logged and answered with true. The agent version comes from
 * a classpath properties file, then the package manifest, and otherwise falls back to "unknown".
 */
package com.galsanor.botmanager.agent;

import com.galsanor.botmanager.agent.api.BotManagerDetectionService;
import com.galsanor.botmanager.agent.config.BotManagerConfig;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BotManager - Main API for Java Agent
 */
public class BotManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(BotManager.class);

    /**
     * Stays null until initialize runs, and both detect methods test it before delegating.
     */
    private static BotManager instance;
    private BotManagerDetectionService detectionService;

    private BotManager(BotManagerConfig config) {
        this.detectionService = new BotManagerDetectionService(config);
        LOGGER.info("[BotManager] Initialized with tenantId: {}", config.getTenantId());
    }

    /**
     * Later calls are ignored, so a second config never replaces the first one.
     */
    public static void initialize(BotManagerConfig config) {
        if (instance == null) {
            instance = new BotManager(config);
        }
    }

    private static BotManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("[BotManager] Not initialized. Call initialize() first.");
        }
        return instance;
    }

    /**
     * For example, a properties version of 1.2 gives "BM-java-agent-1.2", and with neither source
     * available the result is "BM-java-agent-unknown".
     */
    public static String getAgentVersion() {
        String version = getVersionFromProperties();
        if (version == null || version.isEmpty()) {
            version = getVersionFromPackage();
        }
        if (version == null || version.isEmpty()) {
            version = "unknown";
        }
        return "BM-java-agent-" + version;
    }

    private static String getVersionFromProperties() {
        try {
            // Looks up version.properties at the classpath root through this class's loader, and a
            // missing file yields null so the manifest is tried next.
            java.io.InputStream is = BotManager.class.getClassLoader().getResourceAsStream("version.properties");
            if (is == null) {
                return null;
            }
            java.util.Properties props = new java.util.Properties();
            props.load(is);
            is.close();
            return props.getProperty("version");
        } catch (Exception e) {
            // Any read or parse failure is logged at debug level and treated as no version.
            LOGGER.debug("[BotManager] Could not read version from properties: {}", e.getMessage());
            return null;
        }
    }

    private static String getVersionFromPackage() {
        try {
            Package pkg = BotManager.class.getPackage();
            if (pkg == null) {
                return null;
            }
            // Returns the manifest's Implementation-Version, which is null when the manifest does
            // not set it.
            return pkg.getImplementationVersion();
        } catch (Exception e) {
            LOGGER.debug("[BotManager] Could not read version from package: {}", e.getMessage());
            return null;
        }
    }

    public static boolean detectPage(Object request, Object response) {
        return detectPage(request, response, null);
    }

    /**
     * params may be null, as the two-argument overload passes. The service's answer is returned
     * unchanged, and true is returned when the agent is uninitialized or the service throws.
     */
    public static boolean detectPage(Object request, Object response, Map<String, String> params) {
        try {
            if (instance == null) {
                LOGGER.warn("[BotManager] Not initialized. Call initialize() first.");
                // The instance is tested here rather than in getInstance, so an uninitialized call
                // logs a warning instead of throwing IllegalStateException.
                return true;
            }
            return getInstance().detectionService.handleScreenApi(request, response, params);
        } catch (Exception e) {
            LOGGER.error("[BotManager] Error during detectPage: {}", e.getMessage(), e);
            return true;
        }
    }

    public static boolean detectApi(Object request, Object response) {
        return detectApi(request, response, null);
    }

    /**
     * Uses the same guards and fallbacks as detectPage but delegates to handleConsoleApi.
     */
    public static boolean detectApi(Object request, Object response, Map<String, String> params) {
        try {
            if (instance == null) {
                LOGGER.warn("[BotManager] Not initialized. Call initialize() first.");
                return true;
            }
            return getInstance().detectionService.handleConsoleApi(request, response, params);
        } catch (Exception e) {
            LOGGER.error("[BotManager] Error during detectApi: {}", e.getMessage(), e);
            return true;
        }
    }
}
