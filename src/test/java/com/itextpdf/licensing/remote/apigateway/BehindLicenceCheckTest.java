/*
 * Runs AwsSdkCredentialsProvider, signed ApiGatewayClient posts and KinesisDataSender together.
 * The provider posts AUTH_HELPER's body to /auth, parses the answer into AuthData and exchanges it
 * for Cognito credentials, which then sign later posts and Kinesis calls. The tests check the
 * order of the requested resources, the signing headers, how a refused post refreshes credentials,
 * and how auth is asked again when Cognito refuses.
 */
package com.itextpdf.licensing.remote.apigateway;

import com.itextpdf.licensing.remote.auth.AuthHelper;
import com.itextpdf.licensing.remote.auth.AwsCredentialsData;
import com.itextpdf.licensing.remote.auth.AwsSdkCredentialsProvider;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteException;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteExceptionMessageConstant;
import com.itextpdf.licensing.remote.kinesis.KinesisDataSender;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.itextpdf.licensing.remote.apigateway.ApiGatewayClientTest.LICENCE_SERVER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The licence stand-in refuses every auth request, so these tests answer the auth request through
 * {@link ApiGatewayHttpClientKeeper} and let the rest run against the Cognito and Kinesis stand-ins.
 */
class BehindLicenceCheckTest {
    /**
     * Only the request body is supplied here; parsing of the auth answer is inherited from
     * AuthHelper.
     */
    private static final AuthHelper AUTH_HELPER = new AuthHelper() {
        @Override
        public String getBodyForAuthRequest() {
            return "{\"licenseKey\":\"test\"}";
        }
    };

    @AfterEach
    void restore() {
        ApiGatewayHttpClientKeeper.restoreDefaultApiGatewayHttpClient();
    }

    @Test
    void refusingLicenceServerGivesNoCredentials() {
        // With no answering client installed, the licence server's refusal surfaces as
        // CANNOT_GET_AUTH_DATA.
        LicenseKeyRemoteException e = assertThrows(LicenseKeyRemoteException.class, () -> provider().getCredentials());
        assertEquals(LicenseKeyRemoteExceptionMessageConstant.CANNOT_GET_AUTH_DATA, e.getMessage());
    }

    @Test
    void signedPostCarriesCognitoCredentials() {
        // /auth is answered with a usable token and every other resource with 200.
        RecordingHttpClient recorder = RecordingHttpClient.install(
                resource -> "/auth".equals(resource) ? authAnswer("token") : new ApiGatewayResponse(200, "{}"));
        AwsSdkCredentialsProvider provider = provider();

        // Passing a provider makes the post signed; the recorder shows that /auth is requested
        // before /usage.
        assertEquals(200, new ApiGatewayClient(LICENCE_SERVER, "/usage", provider).makePostRequest("{}").getStatus());

        AwsCredentialsData credentials = provider.getCredentialsData();
        assertEquals("us-east-1", credentials.getRegion().id());
        assertEquals(Arrays.asList("/auth", "/usage"), recorder.resources);
        // Index 1 is the /usage request: its Authorization header is a SigV4 value whose
        // Credential starts with the provider's access key id, and the session token travels in
        // X-Amz-Security-Token.
        assertTrue(recorder.headers.get(1).get("Authorization")
                .startsWith("AWS4-HMAC-SHA256 Credential=" + credentials.getAccess() + "/"));
        assertEquals(credentials.getSession(), recorder.headers.get(1).get("X-Amz-Security-Token"));
    }

    @Test
    void refusedSignedPostRefreshesCredentialsOnce() {
        RecordingHttpClient recorder = RecordingHttpClient.install(
                resource -> "/auth".equals(resource) ? authAnswer("token") : new ApiGatewayResponse(403, "{}"));

        // Every /usage post is refused with 403, yet makePostRequest returns the response instead
        // of throwing.
        assertEquals(403, new ApiGatewayClient(LICENCE_SERVER, "/usage", provider()).makePostRequest("{}").getStatus());

        // Only one /auth request appears, so the refresh reuses the cached auth data. The first
        // 403 renews the Cognito credentials once, giving a new token for the second post, and the
        // third post reuses it.
        assertEquals(Arrays.asList("/auth", "/usage", "/usage", "/usage"), recorder.resources);
        String first = recorder.headers.get(1).get("X-Amz-Security-Token");
        String second = recorder.headers.get(2).get("X-Amz-Security-Token");
        assertNotEquals(first, second);
        assertEquals(second, recorder.headers.get(3).get("X-Amz-Security-Token"));
    }

    @Test
    void authIsAskedAgainWhenCognitoRefuses() {
        // The first auth answer carries an empty token, which Cognito refuses, as PortingUtilTest
        // shows; later answers carry a valid token.
        AtomicInteger authRequests = new AtomicInteger();
        RecordingHttpClient.install(resource -> authAnswer(authRequests.getAndIncrement() == 0 ? "" : "token"));

        assertNotNull(provider().getCredentialsData().getSession());
        // Exactly two auth requests: the Cognito refusal makes the provider ask the licence server
        // once more, and the second token succeeds.
        assertEquals(2, authRequests.get());
    }

    @Test
    void recordGoesIntoKinesisStream() {
        RecordingHttpClient.install(resource -> authAnswer("token"));
        AwsSdkCredentialsProvider provider = provider();
        String stream = System.getenv("KINESIS_STREAM_NAME");
        // 32 is the size limit given to the sender; a 33-byte record is refused below.
        KinesisDataSender sender = new KinesisDataSender(32, stream, provider);
        // nanoTime makes each run's record different; it is at most 6 + 19 = 25 bytes, within the
        // 32-byte limit.
        byte[] record = ("usage-" + System.nanoTime()).getBytes(StandardCharsets.UTF_8);

        assertTrue(sender.sendRecord(record));
        assertEquals(LicenseKeyRemoteExceptionMessageConstant.KINESIS_DATA_TO_SEND_SIZE_TOO_BIG,
                assertThrows(LicenseKeyRemoteException.class, () -> sender.sendRecord(new byte[33])).getMessage());
        // An unknown stream ends in a LicenseKeyRemoteException rather than sendRecord returning
        // false.
        assertThrows(LicenseKeyRemoteException.class,
                () -> new KinesisDataSender(32, "missing-stream", provider).sendRecord(record));
    }

    /**
     * Each call builds a new provider, so no credentials carry over from one test to the next.
     */
    private static AwsSdkCredentialsProvider provider() {
        return new AwsSdkCredentialsProvider(new ApiGatewayClient(LICENCE_SERVER, "/auth"), AUTH_HELPER);
    }

    /**
     * The body holds the three fields parseAuthData reads: identityId, token and region.
     */
    private static ApiGatewayResponse authAnswer(String token) {
        return new ApiGatewayResponse(200,
                "{\"identityId\":\"us-east-1:example\",\"token\":\"" + token + "\",\"region\":\"us-east-1\"}");
    }
}
