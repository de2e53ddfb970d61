/*
 * Obtains temporary AWS credentials in two stages: it posts an auth request through the gateway
 * client to get identity id, token and region, then exchanges that auth data through PortingUtil
 * for Cognito session credentials. Both results are cached in volatile fields, so readers see the
 * latest values without taking the lock. getCredentialsData refreshes lazily on first use, and
 * refresh serializes updates under one lock. If the session exchange fails, the auth data is
 * fetched again and the exchange is retried once; a second failure goes to the caller.
 */
package com.itextpdf.licensing.remote.auth;

import com.itextpdf.licensing.remote.LoggingUtil;
import com.itextpdf.licensing.remote.PortingUtil;
import com.itextpdf.licensing.remote.apigateway.ApiGatewayClient;
import com.itextpdf.licensing.remote.apigateway.ApiGatewayResponse;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteException;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteExceptionMessageConstant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.services.cognitoidentity.model.Credentials;

/**
 * Provides ability to get AWS credentials (access key, secret key, session token).
 */
public class AwsSdkCredentialsProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(AwsSdkCredentialsProvider.class);

    private static final String COGNITO_JWT_PROVIDER = "cognito-identity.amazonaws.com";

    private final Object syncLock = new Object();

    private final ApiGatewayClient apiGatewayClient;
    private final AuthHelper authHelper;

    /**
     * Kept across refreshes, so a later refresh repeats only the session exchange until that
     * exchange fails.
     */
    private volatile AuthData lastObtainedAuthData;
    private volatile AwsCredentialsData lastObtainedCredentials;

    /**
     * Creates a new instance of {@link AwsSdkCredentialsProvider}.
     *
     * @param apiGatewayClient an instance of {@link ApiGatewayClient}
     * @param authHelper       an instance of {@link AuthHelper}
     */
    public AwsSdkCredentialsProvider(ApiGatewayClient apiGatewayClient, AuthHelper authHelper) {
        this.apiGatewayClient = apiGatewayClient;
        this.authHelper = authHelper;
    }

    /**
     * Get AWS credentials data.
     *
     * @return AWS credentials data
     */
    public AwsCredentialsData getCredentialsData() {
        // The check runs outside the lock, so two threads may both call refresh on first use; the
        // lock makes them run one after the other.
        if (lastObtainedCredentials == null) {
            refresh();
        }

        return lastObtainedCredentials;
    }

    /**
     * Get AWS credentials.
     *
     * @return AWS credentials
     */
    public AwsCredentials getCredentials() {
        return getCredentialsData().getAwsCredentials();
    }

    /**
     * Refresh AWS credentials and obtain new session token.
     */
    public void refresh() {
        synchronized (syncLock) {
            LoggingUtil.traceLog(LOGGER, "Refresh AWS credentials, last obtained auth data: {0}",
                    this.lastObtainedAuthData);

            // Auth data is fetched here only when none is cached yet; otherwise the cached token
            // is reused.
            if (this.lastObtainedAuthData == null) {
                refreshAuthData();
            }
            try {
                refreshSessionCredentials();
            } catch (Exception e) {
                LoggingUtil.traceLog(LOGGER, "AWS credentials refresh failed with exception: {0}", e, e.toString());
                // The cached token may no longer be accepted, so new auth data is fetched before
                // the one retry, and this retry is not caught.
                refreshAuthData();
                refreshSessionCredentials();
            }
        }
    }

    private void refreshAuthData() {
        ApiGatewayResponse response = apiGatewayClient.makePostRequest(authHelper.getBodyForAuthRequest());

        // Only exactly 200 is accepted here, while the gateway client's own retry loop treats any
        // 2xx code as success.
        if (response.getStatus() != 200) {
            throw new LicenseKeyRemoteException(LicenseKeyRemoteExceptionMessageConstant.CANNOT_GET_AUTH_DATA);
        }
        this.lastObtainedAuthData = authHelper.parseAuthData(response.getBody());
        LoggingUtil.traceLog(LOGGER, "Auth data was refreshed: {0}", this.lastObtainedAuthData);
    }

    @SuppressWarnings({"java:S2095", "java:S2093"})
    private void refreshSessionCredentials() {
        LoggingUtil.traceLog(LOGGER, "Attempt to refresh session credentials, last obtained auth data: {0}",
                this.lastObtainedAuthData);

        Credentials credentials =
                PortingUtil.getAwsCognitoCredentials(this.lastObtainedAuthData, COGNITO_JWT_PROVIDER);

        // The region comes from the auth data, not from the Cognito response, and also decides the
        // region used later for signing.
        this.lastObtainedCredentials = new AwsCredentialsData(credentials.accessKeyId(), credentials.secretKey(),
                credentials.sessionToken(), this.lastObtainedAuthData.getRegion());

        LoggingUtil.traceLog(LOGGER, "Refresh session credentials was successful, obtained credentials: {0}",
                this.lastObtainedCredentials);
    }
}
