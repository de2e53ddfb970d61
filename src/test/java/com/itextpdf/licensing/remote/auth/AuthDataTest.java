/*
 * Tests that AuthHelper parses auth answers into AuthData, which compares by value and masks its
 * token in toString. Also tests that AwsCredentialsData masks its secret and yields basic or
 * session SDK credentials depending on whether a session token is given.
 */
package com.itextpdf.licensing.remote.auth;

import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteException;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteExceptionMessageConstant;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AuthDataTest {
    /**
     * The request body is never used here; only the inherited parseAuthData is exercised.
     */
    private static final AuthHelper AUTH_HELPER = new AuthHelper() {
        @Override
        public String getBodyForAuthRequest() {
            return "{}";
        }
    };

    @Test
    void parseAuthDataReadsJson() {
        AuthData parsed = AUTH_HELPER.parseAuthData(
                "{\"identityId\":\"eu-west-1:id\",\"token\":\"abcdefgh\",\"region\":\"eu-west-1\"}");

        AuthData expected = new AuthData("eu-west-1:id", "abcdefgh", "eu-west-1");
        // Equality and hashCode cover every field, so a different token alone makes the objects
        // unequal.
        assertEquals(expected, parsed);
        assertEquals(expected.hashCode(), parsed.hashCode());
        assertNotEquals(new AuthData("eu-west-1:id", "other", "eu-west-1"), parsed);
        // The token shows its first five characters followed by a fixed six asterisks, whatever
        // its length: the 8-character "abcdefgh" prints as 11 characters.
        assertEquals("AuthData{identityId='eu-west-1:id', token='abcde******', region='eu-west-1'}", parsed.toString());
    }

    @Test
    void parseAuthDataRefusesBodyThatDoesNotParse() {
        // A body that is not JSON makes Jackson throw, and parseAuthData rethrows that as
        // CANNOT_GET_AUTH_DATA with the parse error as cause.
        LicenseKeyRemoteException e = assertThrows(LicenseKeyRemoteException.class,
                () -> AUTH_HELPER.parseAuthData("<html>denied</html>"));
        assertEquals(LicenseKeyRemoteExceptionMessageConstant.CANNOT_GET_AUTH_DATA, e.getMessage());
    }

    @Test
    void credentialsDataMasksSecretAndGivesBasicOrSessionCredentials() {
        // The three-argument constructor has no session token and gives basic credentials; the
        // four-argument one gives session credentials.
        AwsCredentialsData basic = new AwsCredentialsData("access", "secret-key", "us-east-1");
        AwsCredentialsData session = new AwsCredentialsData("access", "secret-key", "token", "us-east-1");

        // The secret is masked the same way, "secret-key" becoming "secre" plus six asterisks,
        // while the access key and session token are printed in full.
        assertEquals("AwsCredentialsData{access='access', secret='secre******', session='token', region='us-east-1'}",
                session.toString());
        assertInstanceOf(AwsBasicCredentials.class, basic.getAwsCredentials());
        AwsSessionCredentials credentials = assertInstanceOf(AwsSessionCredentials.class, session.getAwsCredentials());
        assertEquals("token", credentials.sessionToken());
        // Masking affects only toString; the SDK credentials carry the whole secret.
        assertEquals("secret-key", credentials.secretAccessKey());
        // A null secret is rejected at construction with an IllegalArgumentException.
        assertEquals(LicenseKeyRemoteExceptionMessageConstant.MISSING_ACCESS_SECRET_KEY, assertThrows(
                IllegalArgumentException.class, () -> new AwsCredentialsData("access", null, "us-east-1")).getMessage());
    }
}
