/*
 * Tests ApiGatewayClient's unsigned POST and its retry behaviour. RecordingHttpClient forwards
 * every request to the real HTTP client while counting it. A refused request and a failing
 * connection both lead to three attempts: a refusal comes back as a response, while a connection
 * failure is thrown.
 */
package com.itextpdf.licensing.remote.apigateway;

import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteException;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteExceptionMessageConstant;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ApiGatewayClientTest {
    static final String LICENCE_SERVER = System.getenv("LICENCE_SERVER_HOST");

    /**
     * ApiGatewayHttpClientKeeper holds the installed client statically, so the default client is
     * put back after each test.
     */
    @AfterEach
    void restore() {
        ApiGatewayHttpClientKeeper.restoreDefaultApiGatewayHttpClient();
    }

    @Test
    void refusalIsReturnedAfterThreeRequests() {
        // A null answer makes the recorder send each request for real, so the server's own
        // responses are returned.
        RecordingHttpClient recorder = RecordingHttpClient.install(null);

        ApiGatewayResponse response = new ApiGatewayClient(LICENCE_SERVER, "/auth").makePostRequest("{}");

        assertEquals(403, response.getStatus());
        assertEquals("{\"message\":\"Forbidden\"}", response.getBody());
        // A single makePostRequest call sends three requests: the 403 is retried, and the last
        // response is returned rather than thrown. The unsigned request carries exactly one
        // header.
        assertEquals(3, recorder.headers.size());
        assertEquals(1, recorder.headers.get(0).size());
    }

    @Test
    void failureOfTheLastRequestIsThrown() {
        RecordingHttpClient recorder = RecordingHttpClient.install(null);

        // Nothing listens on port 1, so each attempt fails; after the third failure the error is
        // thrown as a LicenseKeyRemoteException.
        LicenseKeyRemoteException e = assertThrows(LicenseKeyRemoteException.class,
                () -> new ApiGatewayClient("localhost:1", "/auth").makePostRequest("{}"));
        assertEquals(LicenseKeyRemoteExceptionMessageConstant.ERROR_DURING_HTTP_REQUEST, e.getMessage());
        assertEquals(3, recorder.headers.size());
    }
}
