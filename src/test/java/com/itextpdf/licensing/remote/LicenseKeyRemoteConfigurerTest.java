/*
 * Checks that LicenseKeyRemoteConfigurer validates and resets its proxy and request-timeout
 * settings, and that it refuses every change while PortingUtil holds a built client configuration.
 * These settings are static and shared by every test, so each test leaves them reset when it
 * finishes.
 */
package com.itextpdf.licensing.remote;

import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteException;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteExceptionMessageConstant;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LicenseKeyRemoteConfigurerTest {

    /**
     * PortingUtil's client configuration is reset first because, while it exists, resetProxy and
     * resetRequestTimeoutMillis throw, as settingsAreLockedOnceTheClientIsBuilt shows.
     */
    @AfterEach
    void reset() {
        PortingUtil.resetClientConfiguration();
        LicenseKeyRemoteConfigurer.resetProxy();
        LicenseKeyRemoteConfigurer.resetRequestTimeoutMillis();
    }

    @Test
    void proxyIsCheckedAndReset() {
        // Each pair is a host and a port that setProxy must refuse: a null host, an empty host,
        // port 0, and port 65536, one past 65535, which is accepted below, so the upper bound is
        // inclusive.
        for (Object[] invalid : new Object[][] {{null, 80}, {"", 80}, {"host", 0}, {"host", 65536}}) {
            LicenseKeyRemoteException e = assertThrows(LicenseKeyRemoteException.class,
                    () -> LicenseKeyRemoteConfigurer.setProxy((String) invalid[0], (Integer) invalid[1]));
            assertEquals(LicenseKeyRemoteExceptionMessageConstant.INVALID_PROXY_SETTINGS, e.getMessage());
        }
        LicenseKeyRemoteConfigurer.setProxy("proxy.local", 65535);
        assertEquals("proxy.local", LicenseKeyRemoteConfigurer.getProxyConfig().getHost());
        assertEquals(65535, LicenseKeyRemoteConfigurer.getProxyConfig().getPort());
        LicenseKeyRemoteConfigurer.resetProxy();
        assertNull(LicenseKeyRemoteConfigurer.getProxyConfig());
    }

    @Test
    void timeoutIsCheckedAndReset() {
        // -1 and 600001 lie just outside the accepted range; both of its ends, 0 and 600000, are
        // set successfully below, so the range is inclusive.
        for (int invalid : new int[] {-1, 600001}) {
            LicenseKeyRemoteException e = assertThrows(LicenseKeyRemoteException.class,
                    () -> LicenseKeyRemoteConfigurer.setRequestTimeoutMillis(invalid));
            assertEquals(LicenseKeyRemoteExceptionMessageConstant.INVALID_REQUEST_TIMEOUT_SETTINGS, e.getMessage());
        }
        LicenseKeyRemoteConfigurer.setRequestTimeoutMillis(0);
        assertEquals(0, LicenseKeyRemoteConfigurer.getRequestTimeoutMillis());
        LicenseKeyRemoteConfigurer.setRequestTimeoutMillis(600000);
        assertEquals(600000, LicenseKeyRemoteConfigurer.getRequestTimeoutMillis());
        LicenseKeyRemoteConfigurer.resetRequestTimeoutMillis();
        assertEquals(LicenseKeyRemoteConfigurer.DEFAULT_REQUEST_TIMEOUT_MILLIS,
                LicenseKeyRemoteConfigurer.getRequestTimeoutMillis());
    }

    @Test
    void settingsAreLockedOnceTheClientIsBuilt() {
        // Once the shared client configuration is built, every setter and reset of the proxy and
        // the timeout throws; the setters throw with the matching "set up" message.
        PortingUtil.initiateClientConfigInstance();

        assertEquals(LicenseKeyRemoteExceptionMessageConstant.PROXY_SETTINGS_ARE_SET_UP, assertThrows(
                LicenseKeyRemoteException.class, () -> LicenseKeyRemoteConfigurer.setProxy("host", 80)).getMessage());
        assertThrows(LicenseKeyRemoteException.class, LicenseKeyRemoteConfigurer::resetProxy);
        assertEquals(LicenseKeyRemoteExceptionMessageConstant.REQUEST_TIMEOUT_SETTINGS_ARE_SET_UP, assertThrows(
                LicenseKeyRemoteException.class, () -> LicenseKeyRemoteConfigurer.setRequestTimeoutMillis(10)).getMessage());
        assertThrows(LicenseKeyRemoteException.class, LicenseKeyRemoteConfigurer::resetRequestTimeoutMillis);

        // Dropping the built configuration unlocks the settings again, so the lock lasts only
        // while a configuration exists.
        PortingUtil.resetClientConfiguration();
        LicenseKeyRemoteConfigurer.setRequestTimeoutMillis(10);
        assertEquals(10, LicenseKeyRemoteConfigurer.getRequestTimeoutMillis());
    }
}
