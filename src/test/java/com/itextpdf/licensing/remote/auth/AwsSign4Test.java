/*
 * Checks AwsSign4's SigV4 signing against the AWS SDK's Aws4Signer. AwsSign4 signs a POST into a
 * header map, the SDK signs the same request at the same instant, and both Authorization values
 * must match. Also checks that Content-Type is required and that null credentials leave the
 * headers untouched.
 */
package com.itextpdf.licensing.remote.auth;

import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteExceptionMessageConstant;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.signer.Aws4Signer;
import software.amazon.awssdk.auth.signer.params.Aws4SignerParams;
import software.amazon.awssdk.http.SdkHttpFullRequest;
import software.amazon.awssdk.http.SdkHttpMethod;
import software.amazon.awssdk.regions.Region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AwsSign4Test {
    private static final String HOST = "abc123.execute-api.eu-west-1.amazonaws.com";
    private static final String PATH = "/prod/license";
    private static final String BODY = "{\"key\":\"value\"}";

    @Test
    void signatureMatchesSdkSigner() {
        // These credentials include a session token, so AwsSign4 also adds X-Amz-Security-Token.
        AwsCredentialsData credentials = new AwsCredentialsData("AKIDEXAMPLE", "wJiejBTlvKCXP/J8GAMUQ", "session-token",
                "eu-west-1");
        TreeMap<String, String> headers = new TreeMap<>();
        // Content-Type must be present before signing, and the SDK request below carries the same
        // value, so both signers cover it.
        headers.put(AwsSign4.CONTENT_TYPE_HEADER, "application/json");

        // The signature and its supporting headers (Host, X-Amz-Date, the security token and
        // Authorization) are written into the given map.
        AwsSign4.applyAwsSign4(HOST, PATH, "POST", "execute-api", headers, BODY, credentials);

        assertEquals(HOST, headers.get(AwsSign4.HOST_HEADER));
        assertEquals("session-token", headers.get(AwsSign4.X_AMZ_SECURITY_TOKEN_HEADER));
        // A signature depends on its signing time, so the time AwsSign4 wrote into X-Amz-Date is
        // parsed back and frozen in a fixed Clock; otherwise crossing a second boundary between
        // the two signings would change the result.
        String amzDate = headers.get(AwsSign4.X_AMZ_DATE_HEADER);
        Clock signingClock = Clock.fixed(LocalDateTime.parse(amzDate, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"))
                .toInstant(ZoneOffset.UTC), ZoneOffset.UTC);
        // The request is rebuilt with the same method, host, path, Content-Type and body; the SDK
        // adds Host, X-Amz-Date and the token header itself.
        SdkHttpFullRequest request = SdkHttpFullRequest.builder().method(SdkHttpMethod.POST).protocol("https")
                .host(HOST).encodedPath(PATH).putHeader(AwsSign4.CONTENT_TYPE_HEADER, "application/json")
                .contentStreamProvider(() -> new ByteArrayInputStream(BODY.getBytes(StandardCharsets.UTF_8))).build();
        // Same credentials, service name, region and time as AwsSign4 had, so differing headers
        // can only come from differing signing steps.
        SdkHttpFullRequest signed = Aws4Signer.create().sign(request, Aws4SignerParams.builder()
                .awsCredentials(AwsSessionCredentials.create("AKIDEXAMPLE", "wJiejBTlvKCXP/J8GAMUQ", "session-token"))
                .signingName("execute-api").signingRegion(Region.EU_WEST_1).signingClockOverride(signingClock).build());

        assertEquals(signed.firstMatchingHeader(AwsSign4.AUTHORIZATION_HEADER).get(),
                headers.get(AwsSign4.AUTHORIZATION_HEADER));
    }

    @Test
    void contentTypeIsRequiredAndNoCredentialsLeavesHeaders() {
        TreeMap<String, String> headers = new TreeMap<>();
        // The missing Content-Type is detected before any header is written: the map stays empty,
        // which the size check below confirms.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> AwsSign4.applyAwsSign4(HOST,
                PATH, "POST", "execute-api", headers, BODY, new AwsCredentialsData("a", "s", "eu-west-1")));
        assertEquals(LicenseKeyRemoteExceptionMessageConstant.MISSING_CONTENT_TYPE_HEADER, e.getMessage());

        headers.put(AwsSign4.CONTENT_TYPE_HEADER, "application/json");
        // Null credentials make signing a no-op, so only the Content-Type put above remains.
        AwsSign4.applyAwsSign4(HOST, PATH, "POST", "execute-api", headers, BODY, null);
        assertEquals(1, headers.size());
    }
}
