package com.itextpdf.licensing.remote.apigateway;

import com.itextpdf.licensing.remote.LicenseKeyRemoteConfigurer;
import com.itextpdf.licensing.remote.LoggingUtil;
import com.itextpdf.licensing.remote.PortingUtil;
import com.itextpdf.licensing.remote.auth.AwsSdkCredentialsProvider;
import com.itextpdf.licensing.remote.auth.AwsSign4;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteException;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteExceptionMessageConstant;

import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It is a simple wrapper over {@link ApiGatewayHttpClient}.
 * It provides request retries and sign ins with AWS Sign4 sign in process.
 */
public class ApiGatewayClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiGatewayClient.class);

    private static final int LOWER_BOUND_OF_SUCCESSFUL_HTTP_CODE = 200;
    /**
     * Upper bound is exclusive, so statuses 200 through 299 count as success.
     */
    private static final int UPPER_BOUND_OF_SUCCESSFUL_HTTP_CODE = 300;
    /**
     * The loop makes this many attempts and one more request follows it, so a call sends at most
     * three requests.
     */
    private static final int MAX_RETRY_ATTEMPTS = 2;

    private static final String SERVICE_NAME = "execute-api";
    private static final String HTTP_POST_METHOD = "POST";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private final AwsSdkCredentialsProvider credentialsProvider;
    private final String host;
    private final String resource;
    private int timeoutMillis = LicenseKeyRemoteConfigurer.DEFAULT_REQUEST_TIMEOUT_MILLIS;

    /**
     * Creates a new instance of {@link ApiGatewayClient}.
     *
     * @param host     internet host of an endpoint
     * @param resource resource path
     */
    public ApiGatewayClient(String host, String resource) {
        this(host, resource, null);
    }

    /**
     * Creates a new instance of {@link ApiGatewayClient} with defined {@link AwsSdkCredentialsProvider}.
     *
     * @param host                internet host of an endpoint
     * @param resource            resource path
     * @param credentialsProvider an instance of {@link AwsSdkCredentialsProvider}
     */
    public ApiGatewayClient(String host, String resource, AwsSdkCredentialsProvider credentialsProvider) {
        this.host = host;
        this.resource = resource;
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * Sets the timeout to use when requesting.
     *
     * @param timeoutMillis a timeout in milliseconds
     * @return the client itself
     */
    public ApiGatewayClient setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    /**
     * Simple method to send a request with empty body.
     *
     * @return an instance of {@link ApiGatewayResponse}
     */
    public ApiGatewayResponse makePostRequest() {
        return makePostRequest("");
    }

    /**
     * Sends request to provided host and resource.
     *
     * @param requestBody request body
     * @return an instance of {@link ApiGatewayResponse}
     */
    public ApiGatewayResponse makePostRequest(String requestBody) {
        // Credentials are refreshed at most once per call, and only when a provider is set.
        boolean credentialsRefreshRequired = credentialsProvider != null;

        for (int requestAttempts = 0; requestAttempts < MAX_RETRY_ATTEMPTS; requestAttempts++) {
            try {
                ApiGatewayResponse response = tryMakePostRequest(requestBody);

                int responseStatus = response.getStatus();

                if (LOWER_BOUND_OF_SUCCESSFUL_HTTP_CODE <= responseStatus
                        && responseStatus < UPPER_BOUND_OF_SUCCESSFUL_HTTP_CODE) {
                    return response;
                }
            } catch (Exception e) {
                // The exception is swallowed so that the loop can go on to the next attempt.
                LoggingUtil.traceLog(LOGGER, "Attempt to send request failed with exception: {0}",
                        e, e.getMessage());
            }

            if (credentialsRefreshRequired) {
                credentialsRefreshRequired = false;
                credentialsProvider.refresh();
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Connection problem occurs while requesting. Request will be retried");
            }
        }
        // The last attempt returns whatever status it gets, and its failures propagate, so callers
        // still have to check the status.
        return tryMakePostRequest(requestBody);
    }

    private ApiGatewayResponse tryMakePostRequest(String requestBody) {
        try {
            LoggingUtil.traceLog(LOGGER, "Attempt to send request to {0}{1}: {2}",
                    this.host, this.resource, requestBody);

            // This argument is evaluated whatever the log level. With a provider, the first call
            // can already fetch credentials here.
            LoggingUtil.traceLog(LOGGER, "Used credentials for request: {0}",
                    credentialsProvider == null ? "null" : credentialsProvider.getCredentialsData().toString());

            // Signing walks the headers in key order, so they must be kept in a sorted map.
            TreeMap<String, String> headers = new TreeMap<>();
            // This must be set before signing, because applyAwsSign4 rejects headers without
            // Content-Type.
            headers.put(CONTENT_TYPE_HEADER, PortingUtil.getJsonContentTypeHeader());
            if (credentialsProvider != null) {
                AwsSign4.applyAwsSign4(this.host, this.resource, HTTP_POST_METHOD, SERVICE_NAME,
                        headers, requestBody, credentialsProvider.getCredentialsData());
                LoggingUtil.traceLog(LOGGER, "Applied AWS Sign4 successfully");
            }

            return ApiGatewayHttpClientKeeper.getApiGatewayHttpClient()
                    .tryMakePostHttpRequest(requestBody, this.host, this.resource, headers, this.timeoutMillis);
        } catch (Exception e) {
            PortingUtil.logWebException(e);
            // Any failure, including one during signing, reaches the caller as a
            // LicenseKeyRemoteException.
            throw new LicenseKeyRemoteException(LicenseKeyRemoteExceptionMessageConstant.ERROR_DURING_HTTP_REQUEST, e);
        }
    }
}
