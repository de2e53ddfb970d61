package com.itextpdf.licensing.remote;

import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteException;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteExceptionMessageConstant;

/**
 * Class to configure general LicenseKeyRemote settings.
 */
public final class LicenseKeyRemoteConfigurer {
    /**
     * The default request timeout millis
     */
    public static final int DEFAULT_REQUEST_TIMEOUT_MILLIS = 5000;
    
    /**
     * Null means no proxy was set here; the client setup then falls back to system properties and
     * environment variables.
     */
    private static ProxyConfig config;

    private static int requestTimeoutMillis = DEFAULT_REQUEST_TIMEOUT_MILLIS;

    private LicenseKeyRemoteConfigurer() {
    }

    /**
     * Sets up global proxy settings.
     * <p>
     * Settings that should be set up before first license loading.
     *
     * @param host proxy hostname or IP address.
     * @param port proxy port.
     */
    public static void setProxy(String host, int port) {
        // Port must lie in 1..65535, and a null or empty host is refused.
        if (null == host || host.isEmpty() || port <= 0 || port > 65535) {
            throw new LicenseKeyRemoteException(
                    LicenseKeyRemoteExceptionMessageConstant.INVALID_PROXY_SETTINGS);
        }
        // Once the shared SDK client exists, these values have already been read into it. Every
        // setter and reset therefore refuses a change rather than let it be silently ignored.
        if (PortingUtil.isClientConfigurationInitialized()) {
            throw new LicenseKeyRemoteException(
                    LicenseKeyRemoteExceptionMessageConstant.PROXY_SETTINGS_ARE_SET_UP);
        }

        config = new ProxyConfig(host, port);
    }

    /**
     * Cancels proxy setting.
     */
    public static void resetProxy() {
        if (PortingUtil.isClientConfigurationInitialized()) {
            throw new LicenseKeyRemoteException(
                    LicenseKeyRemoteExceptionMessageConstant.PROXY_SETTINGS_ARE_SET_UP);
        }

        config = null;
    }

    static ProxyConfig getProxyConfig() {
        return config;
    }

    /**
     * Sets up global request timeout settings to be used in some license operations.
     *
     * @param timeoutMillis request timeout in millis
     */
    public static void setRequestTimeoutMillis(int timeoutMillis) {
        // Accepts 0 to 600000 ms, which is ten minutes. Values under the 5000 ms default do not
        // shorten SDK calls, because those always wait at least the default.
        if (timeoutMillis < 0 || timeoutMillis > 600000) {
            throw new LicenseKeyRemoteException(
                    LicenseKeyRemoteExceptionMessageConstant.INVALID_REQUEST_TIMEOUT_SETTINGS);
        }
        if (PortingUtil.isClientConfigurationInitialized()) {
            throw new LicenseKeyRemoteException(
                    LicenseKeyRemoteExceptionMessageConstant.REQUEST_TIMEOUT_SETTINGS_ARE_SET_UP);
        }
        requestTimeoutMillis = timeoutMillis;
    }

    /**
     * Resets the request timeout settings to the default value.
     */
    public static void resetRequestTimeoutMillis() {
        if (PortingUtil.isClientConfigurationInitialized()) {
            throw new LicenseKeyRemoteException(
                    LicenseKeyRemoteExceptionMessageConstant.REQUEST_TIMEOUT_SETTINGS_ARE_SET_UP);
        }
        // Also blocked once the client is built, for the same reason as the setter.
        requestTimeoutMillis = DEFAULT_REQUEST_TIMEOUT_MILLIS;
    }

    static int getRequestTimeoutMillis() {
        return requestTimeoutMillis;
    }

    /**
     * Immutable host and port pair, read by the client setup in PortingUtil.
     */
    static final class ProxyConfig {
        private final String host;

        private final int port;

        ProxyConfig(String host, int port) {
            this.host = host;
            this.port = port;
        }

        String getHost() {
            return host;
        }

        int getPort() {
            return port;
        }

        @Override
        public String toString() {
            return "ProxyConfig{" +
                    "host='" + host + '\'' +
                    ", port=" + port +
                    '}';
        }
    }
}
