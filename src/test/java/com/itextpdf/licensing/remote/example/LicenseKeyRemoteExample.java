/*
 * A runnable program that calls the library's public API in the order a caller would: product
 * data, the request timeout, an unsigned POST to the licence server named by LICENCE_SERVER_HOST,
 * a credential request through AwsSdkCredentialsProvider, and a direct Cognito lookup. Each step
 * prints its result to standard output.
 */
package com.itextpdf.licensing.remote.example;

import com.itextpdf.commons.actions.data.ProductData;
import com.itextpdf.licensing.remote.LicenseKeyRemoteConfigurer;
import com.itextpdf.licensing.remote.LicenseKeyRemoteProductData;
import com.itextpdf.licensing.remote.PortingUtil;
import com.itextpdf.licensing.remote.apigateway.ApiGatewayClient;
import com.itextpdf.licensing.remote.apigateway.ApiGatewayResponse;
import com.itextpdf.licensing.remote.auth.AuthData;
import com.itextpdf.licensing.remote.auth.AuthHelper;
import com.itextpdf.licensing.remote.auth.AwsCredentialsData;
import com.itextpdf.licensing.remote.auth.AwsSdkCredentialsProvider;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteException;

import software.amazon.awssdk.services.cognitoidentity.model.Credentials;

/**
 * Plays the library's caller against the stand-ins; run it through stubs/with-stand-ins.sh (see
 * README).
 */
public final class LicenseKeyRemoteExample {
    private static final String AUTH_BODY = "{\"licenseKey\":\"example\"}";

    private LicenseKeyRemoteExample() {
    }

    public static void main(String[] args) {
        ProductData product = LicenseKeyRemoteProductData.getInstance();
        System.out.println("Product: " + product.getPublicProductName() + " (" + product.getProductName() + ") "
                + product.getVersion());

        // The timeout is set before any request, because the settings lock once the client
        // configuration is built.
        LicenseKeyRemoteConfigurer.setRequestTimeoutMillis(10000);
        System.out.println("Request timeout: 10000 ms");

        // The same client serves the unsigned POST here and the provider's auth requests below.
        ApiGatewayClient licenceServer = new ApiGatewayClient(System.getenv("LICENCE_SERVER_HOST"), "/auth");
        // A refusal comes back as a status and body rather than an exception, so it can simply be
        // printed.
        ApiGatewayResponse response = licenceServer.makePostRequest(AUTH_BODY);
        System.out.println("Unsigned POST: status " + response.getStatus() + ", body " + response.getBody());

        AwsSdkCredentialsProvider credentialsProvider = new AwsSdkCredentialsProvider(licenceServer, new AuthHelper() {
            @Override
            public String getBodyForAuthRequest() {
                return AUTH_BODY;
            }
        });
        // getCredentials throws LicenseKeyRemoteException when auth fails; catching it lets the
        // program go on to the next step.
        try {
            credentialsProvider.getCredentials();
        } catch (LicenseKeyRemoteException e) {
            System.out.println("AWS credentials refused: " + e.getMessage());
        }

        // Skips the licence server: the AuthData is built directly and exchanged for Cognito
        // credentials, with the provider name passed alongside.
        Credentials credentials = PortingUtil.getAwsCognitoCredentials(
                new AuthData("us-east-1:example-identity", "example-token", "us-east-1"), "cognito-identity.amazonaws.com");
        // Printing through AwsCredentialsData's toString shows only the first five characters of
        // the secret key, followed by asterisks.
        System.out.println("Cognito credentials: " + new AwsCredentialsData(credentials.accessKeyId(),
                credentials.secretKey(), credentials.sessionToken(), "us-east-1"));
    }
}
