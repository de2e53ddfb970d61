/*
 * Tests PortingUtil's Cognito credential lookup and its plain HTTPS POST against live endpoints,
 * including the Cognito endpoint named by AWS_ENDPOINT_URL_COGNITO_IDENTITY. They check that a
 * proxy set through LicenseKeyRemoteConfigurer, or failing that the https.proxyHost and
 * https.proxyPort system properties, carries both the POST and the SDK calls. They also check that
 * the POST waits for the larger of the caller's timeout and the configured one. A small socket
 * server records the first line of each request it receives, which shows which requests went
 * through the proxy.
 */
package com.itextpdf.licensing.remote;

import com.itextpdf.licensing.remote.auth.AuthData;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.cognitoidentity.model.Credentials;
import software.amazon.awssdk.services.cognitoidentity.model.NotAuthorizedException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PortingUtilTest {
    private static final String COGNITO_PROVIDER = "cognito-identity.amazonaws.com";

    /**
     * The system properties are cleared as well; otherwise the fallback proxy from
     * systemPropertiesProxyIsTheFallback would leak into later tests.
     */
    @AfterEach
    void reset() {
        PortingUtil.resetClientConfiguration();
        LicenseKeyRemoteConfigurer.resetProxy();
        LicenseKeyRemoteConfigurer.resetRequestTimeoutMillis();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    void cognitoCredentialsForIdentity() {
        // A non-empty token yields complete session credentials whose expiry is still in the
        // future.
        Credentials credentials = PortingUtil.getAwsCognitoCredentials(
                new AuthData("us-east-1:identity", "token", "us-east-1"), COGNITO_PROVIDER);
        assertNotNull(credentials.accessKeyId());
        assertNotNull(credentials.secretKey());
        assertNotNull(credentials.sessionToken());
        assertTrue(credentials.expiration().isAfter(Instant.now()));

        // An empty token is refused, and PortingUtil reports the SDK's NotAuthorizedException as
        // the cause of a LicenseKeyRemoteException instead of letting it escape.
        LicenseKeyRemoteException e = assertThrows(LicenseKeyRemoteException.class, () -> PortingUtil
                .getAwsCognitoCredentials(new AuthData("us-east-1:identity", "", "us-east-1"), COGNITO_PROVIDER));
        assertInstanceOf(NotAuthorizedException.class, e.getCause());
    }

    @Test
    void configuredProxyCarriesPostsAndSdkCalls() throws IOException {
        try (RecordingProxy proxy = new RecordingProxy()) {
            LicenseKeyRemoteConfigurer.setProxy("localhost", proxy.getPort());

            // Port 1 is never reached directly: the request goes to the proxy, which closes the
            // connection after reading one line, so the POST fails with an IOException.
            assertThrows(IOException.class, () -> PortingUtil.tryMakePostHttpRequest("{}", "localhost:1", "/auth",
                    Collections.<String, String>emptyMap(), 1000));
            // The SDK call is sent to the same proxy and fails for the same reason, which shows
            // the proxy setting also reaches the Cognito client.
            assertThrows(LicenseKeyRemoteException.class, () -> PortingUtil.getAwsCognitoCredentials(
                    new AuthData("us-east-1:identity", "token", "us-east-1"), COGNITO_PROVIDER));

            // An HTTPS request through a proxy starts with a CONNECT line naming the target host
            // and port, so this first line proves the POST used the proxy.
            assertEquals("CONNECT localhost:1 HTTP/1.1", proxy.lines.get(0));
            // The proxy sees the endpoint URL in the request line itself, the form a proxy
            // receives for a request it forwards rather than tunnels.
            assertTrue(proxy.lines.contains("POST " + System.getenv("AWS_ENDPOINT_URL_COGNITO_IDENTITY") + "/ HTTP/1.1"),
                    proxy.lines.toString());
        }
    }

    @Test
    void systemPropertiesProxyIsTheFallback() throws IOException {
        try (RecordingProxy proxy = new RecordingProxy()) {
            // No proxy is set in LicenseKeyRemoteConfigurer here, so PortingUtil falls back to the
            // standard https.proxyHost and https.proxyPort properties.
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", Integer.toString(proxy.getPort()));

            assertThrows(IOException.class, () -> PortingUtil.tryMakePostHttpRequest("{}", "localhost:1", "/auth",
                    Collections.<String, String>emptyMap(), 1000));

            assertEquals("CONNECT localhost:1 HTTP/1.1", proxy.lines.get(0));
        }
    }

    @Test
    void postWaitsTheLargerOfCallerAndConfiguredTimeout() throws IOException {
        // The socket listens but never accepts or answers, so a connection sits in the backlog and
        // the POST waits on its read until the timeout fires.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            String host = "localhost:" + silent.getLocalPort();
            // Configured 0 with caller 700 ms must still wait at least 700 ms, so the larger value
            // wins, and 0 does not mean waiting forever, since the 4-second limit in
            // assertWaitsAtLeast holds.
            LicenseKeyRemoteConfigurer.setRequestTimeoutMillis(0);
            assertWaitsAtLeast(700, () -> PortingUtil.tryMakePostHttpRequest("{}", host, "/auth",
                    Collections.<String, String>emptyMap(), 700));

            // The built client configuration must be dropped first, because the timeout cannot be
            // changed while it exists.
            PortingUtil.resetClientConfiguration();
            // The reverse case: configured 700 ms and caller 0 must also wait at least 700 ms.
            LicenseKeyRemoteConfigurer.setRequestTimeoutMillis(700);
            assertWaitsAtLeast(700, () -> PortingUtil.tryMakePostHttpRequest("{}", host, "/auth",
                    Collections.<String, String>emptyMap(), 0));
        }
    }

    /**
     * Runs the POST under a hard 4-second limit, requires an InterruptedIOException such as a
     * socket timeout, then checks the elapsed time; for example, 700 ms is 700,000,000 ns.
     */
    private static void assertWaitsAtLeast(long millis, org.junit.jupiter.api.function.Executable post) {
        long start = System.nanoTime();
        assertTimeoutPreemptively(Duration.ofSeconds(4), () -> assertThrows(InterruptedIOException.class, post));
        assertTrue(System.nanoTime() - start >= millis * 1_000_000L);
    }

    /**
     * Proxy that keeps the first line of each request and closes the connection.
     */
    private static final class RecordingProxy implements AutoCloseable {
        /**
         * Port 0 lets the system pick a free loopback port, which getPort then reports.
         */
        private final ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        /**
         * Lines are added on the accept thread and read on the test thread, so the list must be
         * safe to share between them.
         */
        private final List<String> lines = new CopyOnWriteArrayList<>();

        RecordingProxy() throws IOException {
            // Accepts one connection at a time, stores its first line and closes it at once, so
            // every proxied request fails after it has been recorded; closing the server makes
            // accept throw and ends the loop.
            Thread thread = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        // readLine returns null when the client closes before sending a full line,
                        // and that null is recorded as it is.
                        lines.add(new BufferedReader(new InputStreamReader(socket.getInputStream(),
                                StandardCharsets.US_ASCII)).readLine());
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            // A daemon thread cannot keep the JVM alive if it is still blocked in accept.
            thread.setDaemon(true);
            thread.start();
        }

        int getPort() {
            return server.getLocalPort();
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }
}
