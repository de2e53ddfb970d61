package com.itextpdf.licensing.remote;

import com.itextpdf.licensing.remote.apigateway.ApiGatewayResponse;
import com.itextpdf.licensing.remote.auth.AuthData;
import com.itextpdf.licensing.remote.auth.AwsCredentialsData;
import com.itextpdf.licensing.remote.auth.AwsSdkCredentialsProvider;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteException;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteExceptionMessageConstant;
import com.itextpdf.licensing.remote.kinesis.KinesisRecordDataBuffer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cognitoidentity.CognitoIdentityClient;
import software.amazon.awssdk.services.cognitoidentity.model.Credentials;
import software.amazon.awssdk.services.cognitoidentity.model.GetCredentialsForIdentityRequest;
import software.amazon.awssdk.services.cognitoidentity.model.GetCredentialsForIdentityResponse;
import software.amazon.awssdk.services.kinesis.KinesisClient;
import software.amazon.awssdk.services.kinesis.model.PutRecordRequest;
import software.amazon.awssdk.services.kinesis.model.PutRecordResponse;

/**
 * Class for porting low-level methods.
 */
public final class PortingUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(PortingUtil.class);

    private static final String HTTPS_PROTOCOL_PREFIX = "https://";
    private static final ContentType CONTENT_TYPE = ContentType.APPLICATION_JSON;

    /**
     * Copied from the configurer when the shared client is built; until then it holds the default.
     */
    private static int configuredTimeout = LicenseKeyRemoteConfigurer.DEFAULT_REQUEST_TIMEOUT_MILLIS;
    /**
     * Shared SDK HTTP client, built lazily. While it exists, the configurer settings are locked.
     */
    private static SdkHttpClient sdkHttpClient;
    /**
     * Proxy chosen when the SDK client was built, reused by the plain Apache requests so both
     * paths go through the same proxy.
     */
    private static LicenseKeyRemoteConfigurer.ProxyConfig clientProxyConfig;

    private PortingUtil() {
    }

    /**
     * Builds {@link software.amazon.awssdk.services.kinesis.KinesisClient} using credentials provider.
     *
     * @param credentialsProvider {@link com.itextpdf.licensing.remote.auth.AwsSdkCredentialsProvider} object with credentials written in it.
     * @return instance of {@link software.amazon.awssdk.services.kinesis.KinesisClient}.
     */
    public static KinesisClient buildStandardKinesisClient(AwsSdkCredentialsProvider credentialsProvider) {
        AwsCredentialsData credentialsData = credentialsProvider.getCredentialsData();
        LoggingUtil.traceLog(LOGGER, "Build standard kinesis client, credentials data = {0}", credentialsData);
        // Uses the shared SDK HTTP client, so the proxy and timeout settings apply here too.
        return KinesisClient.builder()
                .httpClient(getSdkHttpClient())
                .credentialsProvider(StaticCredentialsProvider.create(credentialsProvider.getCredentials()))
                .region(credentialsProvider.getCredentialsData().getRegion())
                .build();
    }

    /**
     * Sends a record with the buffered data to the Kinesis server.
     *
     * @param recordStream buffer with the record data.
     * @param streamName Kinesis stream name.
     * @param kinesisClient Kinesis client to send request with.
     * @return boolean success flag.
     */
    public static boolean sendKinesisRequest(KinesisRecordDataBuffer recordStream, String streamName,
            KinesisClient kinesisClient) {
        // Any failure, including building the record data, is rethrown as
        // LicenseKeyRemoteException.
        try {
            // The partition key is a random integer in 0..Integer.MAX_VALUE-1, so records spread
            // over shards instead of all landing on one.
            PutRecordRequest recordRequest = PutRecordRequest.builder()
                    .streamName(streamName)
                    .data(SdkBytes.fromByteBuffer(recordStream.toRecordData()))
                    .partitionKey("partitionKey-" + (int) (random() * Integer.MAX_VALUE))
                    .build();
            LoggingUtil.traceLog(LOGGER, "Send Kinesis request, record request = {0}", recordRequest.toString());
            return isSuccessful(kinesisClient.putRecord(recordRequest));
        } catch (Exception e) {
            throw new LicenseKeyRemoteException(e.getMessage(), e);
        }
    }

    /**
     * Checks if the request was successful.
     *
     * @param result {@link PutRecordResponse} request result.
     * @return boolean flag.
     */
    public static boolean isSuccessful(PutRecordResponse result) {
        // A null response counts as failure; otherwise success means a 2xx HTTP status.
        boolean isSuccessful = result != null && result.sdkHttpResponse().isSuccessful();
        LoggingUtil.traceLog(LOGGER, "Is Kinesis request successful, result = {0}", isSuccessful);
        return isSuccessful;
    }

    /**
     * Generates a double, uniformly distributed between 0 (inclusive)
     * and 1 (exclusive). This method uses {@link Math#random()}
     * method under the hood.
     *
     * @return a random number
     */
    public static double random() {
        return Math.random();
    }

    /**
     * Returns an immutable list containing only the specified object.
     *
     * @param element the only object to include in the returned list
     * @param <T>     the class of the objects in the list
     * @return an immutable list containing only the specified object
     */
    public static <T> List<T> singletonList(T element) {
        return Collections.singletonList(element);
    }

    /**
     * Returns current UTC time in AWS format.
     *
     * @return current time as String.
     */
    public static String getAwsCurrentUtcTimestamp() {
        // The format is an 8-digit date, 'T', a 6-digit time and 'Z', 16 characters in all. This
        // is the basic ISO 8601 form used in AWS requests.
        ZonedDateTime time = ZonedDateTime.now(ZoneOffset.UTC);
        String datestamp = time.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        return datestamp
                + 'T' + time.format(DateTimeFormatter.ofPattern("HHmmss"))
                + 'Z';

    }

    /**
     * Converts an array of bytes to a string of hexadecimal digits.
     *
     * @param bytes an arrays of bytes to convert to string.
     * @return String representation of hexadecimal digits.
     */
    public static String toHexString(byte[] bytes) {
        try (Formatter formatter = new Formatter()) {
            for (byte b : bytes) {
                // Each byte becomes exactly two lowercase digits, and negative bytes print as
                // unsigned, so (byte) -1 gives "ff". A 32-byte SHA-256 digest yields 64
                // characters.
                formatter.format("%02x", b);
            }
            return formatter.toString();
        }
    }

    /**
     * Hash text using HMAC+SHA-256 algorithm.
     *
     * @param key bytes to use as a key.
     * @param msg text to hash.
     * @return bytes of the hash.
     */
    public static byte[] hmacSha256HashCalculate(byte[] key, String msg) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            // The message is hashed by its UTF-8 bytes.
            return mac.doFinal(msg.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new LicenseKeyRemoteException(
                    LicenseKeyRemoteExceptionMessageConstant.ERROR_DURING_SIGNING_REQUEST, e);
        }
    }

    /**
     * Generates a hash code for a sequence of input values.
     *
     * @param values the values to generate hash from.
     * @return hash generated from provided values.
     */
    public static int getHashCodeFromObjects(Object... values) {
        // The array is passed as the varargs array itself, so the result equals
        // Arrays.hashCode(values) and depends on argument order.
        return Objects.hash(values);
    }

    /**
     * Returns the result of the hash code calculation of a text versus SHA-256 algorithm as a string.
     *
     * @param msg message to hash.
     * @return result of the hash code calculation.
     */
    public static String sha256HashCalculate(byte[] msg) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] encodedHash = digest.digest(msg);
            return PortingUtil.toHexString(encodedHash);
        } catch (NoSuchAlgorithmException e) {
            throw new LicenseKeyRemoteException(
                    LicenseKeyRemoteExceptionMessageConstant.ERROR_DURING_SIGNING_REQUEST, e);
        }
    }

    /**
     * Creates an object of {@link AwsCredentials} class.
     *
     * @param accessKeyId access key ID to include in object.
     * @param secretKey secret key ID to include in object.
     * @param sessionToken session token to include in object.
     * @return {@link AwsBasicCredentials} if the session token is {@code null}, otherwise {@link AwsSessionCredentials}.
     */
    public static AwsCredentials getAwsCredentialsObject(String accessKeyId, String secretKey, String sessionToken) {
        // Only a null session token gives basic credentials; any other value produces session
        // credentials.
        return sessionToken == null
                ? AwsBasicCredentials.create(accessKeyId, secretKey)
                : AwsSessionCredentials.create(accessKeyId, secretKey, sessionToken);
    }

    /**
     * Gets JSON content type header.
     *
     * @return JSON content type header.
     */
    public static String getJsonContentTypeHeader() {
        return CONTENT_TYPE.getMimeType();
    }

    /**
     * Receives AWS temporary credentials using specified authentication data.
     *
     * @param authData required and prepared authentication information.
     * @param identityProviderName identity provider name.
     * @return {@link Credentials} instance if some credentials are obtained, otherwise {@code null}.
     */
    public static Credentials getAwsCognitoCredentials(AuthData authData, String identityProviderName) {
        LoggingUtil.traceLog(LOGGER, "Get Cognito credentials using auth data: {0}", authData.toString());
        // Anonymous credentials are used because the identity is proven by the token in the logins
        // map. A new client is built for each call and closed afterwards.
        try (CognitoIdentityClient cognitoIdentityClient = CognitoIdentityClient.builder()
                .httpClient(getSdkHttpClient())
                .region(Region.of(authData.getRegion()))
                .credentialsProvider(AnonymousCredentialsProvider.create()).build()) {

            GetCredentialsForIdentityResponse getCredentialsForIdentityResult =
                    cognitoIdentityClient.getCredentialsForIdentity(GetCredentialsForIdentityRequest.builder()
                            .logins(Collections.singletonMap(
                                    identityProviderName,
                                    authData.getToken()))
                            .identityId(authData.getIdentityId()).build());

            LoggingUtil.traceLog(LOGGER,
                    "Get Cognito credentials response: aws identity id = \"{0}\", credentials = {1}",
                    getCredentialsForIdentityResult.identityId(),
                    (getCredentialsForIdentityResult.credentials() == null ? "null"
                            : getCredentialsForIdentityResult.credentials().toString()));

            // May be null when the service returns no credentials.
            return getCredentialsForIdentityResult.credentials();
        } catch (Exception e) {
            // Every failure, including service errors, surfaces as LicenseKeyRemoteException.
            throw new LicenseKeyRemoteException(e.getMessage(), e);
        }
    }

    /**
     * Sends a POST http request to provided {@code host} with given body to a specified {@code resource}.
     *
     * @param jsonBody request body data.
     * @param host destination host.
     * @param resource destination resource.
     * @param headers request headers to use.
     * @param connectionTimeoutMillis method connection timeout to use.
     * @return {@link com.itextpdf.licensing.remote.apigateway.ApiGatewayResponse} instance.
     */
    public static ApiGatewayResponse tryMakePostHttpRequest(String jsonBody,
            String host,
            String resource,
            Map<String, String> headers,
            int connectionTimeoutMillis) throws IOException {
        // Builds the shared configuration first, so configuredTimeout and clientProxyConfig hold
        // their final values before they are read below.
        initiateClientConfigInstance();
        final HttpPost post = new HttpPost(HTTPS_PROTOCOL_PREFIX + host + resource);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            post.addHeader(entry.getKey(), entry.getValue());
        }
        post.setEntity(new ByteArrayEntity(jsonBody.getBytes(StandardCharsets.UTF_8), CONTENT_TYPE));

        // The larger of the caller's and the configured timeout wins. For example, caller 3000 and
        // configured 10000 give 10000 for all three timeouts.
        int timeoutValueToUse = Math.max(connectionTimeoutMillis, configuredTimeout);
        post.setConfig(RequestConfig.custom()
                .setConnectionRequestTimeout(timeoutValueToUse)
                .setConnectTimeout(timeoutValueToUse)
                .setSocketTimeout(timeoutValueToUse)
                // Forbid request path and URI normalization
                .setNormalizeUri(false)
                .build());
        // A fresh Apache client is built for each request and closed once the response is read.
        // Only the proxy choice is shared with the SDK client.
        final HttpClientBuilder builder = HttpClientBuilder.create();
        if (null != clientProxyConfig) {
            builder.setProxy(new HttpHost(clientProxyConfig.getHost(), clientProxyConfig.getPort()));
        }

        // Only the beginning of the Authorization header is written to the log
        final int redactLength = 30;
        // The log text is built only when tracing is on, since it copies every header and the full
        // body.
        if (LOGGER.isTraceEnabled()) {
            StringBuilder logOutput = new StringBuilder();
            logOutput.append("Try make post HTTP request").append('\n');
            logOutput.append("UTC Time = ").append(getAwsCurrentUtcTimestamp()).append('\n');
            logOutput.append("POST ").append(HTTPS_PROTOCOL_PREFIX).append(host).append(resource).append('\n');
            logOutput.append("Headers:\n");
            for (Header header : post.getAllHeaders()) {
                if (header.getName().equalsIgnoreCase("Authorization")) {
                    // header.toString() starts with "Authorization: ", which is 15 characters. A
                    // 30-character prefix therefore leaves 15 characters of the value visible.
                    logOutput.append(LoggingUtil.redactPii(header.toString(), redactLength)).append("\n");
                } else {
                    logOutput.append(header.toString()).append("\n");
                }
            }
            logOutput.append("Request body:\n");
            logOutput.append(jsonBody);
            logOutput.append('\n');
            if (null != clientProxyConfig) {
                logOutput.append("Client proxy config: ").append(clientProxyConfig.getHost()).append(":").append(clientProxyConfig.getPort());

            }
            LOGGER.trace(logOutput.toString());
        }

        try (CloseableHttpClient httpClient = builder.build()) {
            HttpResponse response = httpClient.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();

            String responseBody = null;
            HttpEntity responseEntity = response.getEntity();
            if (responseEntity != null) {
                // The body is read fully before the client is closed, since the entity stream
                // depends on the open connection.
                responseBody = EntityUtils.toString(responseEntity);
            }
            LoggingUtil.traceLog(LOGGER, "HTTP Response status = {0}", statusCode);
            if (LOGGER.isTraceEnabled()) {
                for (Header h : response.getAllHeaders()) {
                    LoggingUtil.traceLog(LOGGER, "HTTP Response header = {0}", h.toString());
                }
            }
            // Non-2xx statuses are returned, not thrown. The body is null when the response has no
            // entity.
            return new ApiGatewayResponse(statusCode, responseBody);
        }
    }

    /**
     * True once the shared SDK client exists; resetClientConfiguration makes it false again.
     */
    public static boolean isClientConfigurationInitialized() {
        return null != sdkHttpClient;
    }

    /**
     * Logs an exception thrown during a web request.
     *
     * @param e the exception to log.
     */
    public static void logWebException(Exception e) {
        LoggingUtil.traceLog(LOGGER, "Web request failed with exception: {0}", e, e.toString());
    }

    static SdkHttpClient getSdkHttpClient() {
        initiateClientConfigInstance();
        return sdkHttpClient;
    }

    /**
     * The next call rebuilds the client, so configurer settings can change again until then.
     */
    static void resetClientConfiguration() {
        LoggingUtil.traceLog(LOGGER, "Reset client configuration");
        sdkHttpClient = null;
        clientProxyConfig = null;
    }

    static void initiateClientConfigInstance() {
        // Runs only while no client exists. Settings are read once here and kept until a reset.
        if (null == sdkHttpClient) {
            ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder();

            LicenseKeyRemoteConfigurer.ProxyConfig proxyConfig = LicenseKeyRemoteConfigurer.getProxyConfig();
            // If proxy is not set by user, check system properties and environment variables
            if (proxyConfig == null) {
                proxyConfig = getSystemProxyConfig();
            }
            if (null != proxyConfig) {
                final URI endpoint;
                try {
                    // Builds a scheme-less authority URI; for example, host localhost and port
                    // 8080 give //localhost:8080. A host that makes an invalid URI throws here,
                    // before sdkHttpClient is set, so the settings stay changeable.
                    endpoint = new URI(String.format("//%s:%s", proxyConfig.getHost(), proxyConfig.getPort()));
                } catch (URISyntaxException e) {
                    throw new LicenseKeyRemoteException(
                            LicenseKeyRemoteExceptionMessageConstant.INVALID_PROXY_SETTINGS, e);
                }
                ProxyConfiguration.Builder proxyConfigBuilder = ProxyConfiguration.builder()
                        .endpoint(endpoint);
                httpClientBuilder.proxyConfiguration(proxyConfigBuilder.build());
                clientProxyConfig = proxyConfig;
            }

            configuredTimeout = LicenseKeyRemoteConfigurer.getRequestTimeoutMillis();
            // SDK calls never wait less than the 5000 ms default: a configured 0 gives 5000, and
            // 20000 gives 20000.
            int sdkTimeout = Math.max(LicenseKeyRemoteConfigurer.DEFAULT_REQUEST_TIMEOUT_MILLIS, configuredTimeout);
            Duration timeout = Duration.ofMillis(sdkTimeout);
            httpClientBuilder.connectionTimeout(timeout);
            httpClientBuilder.socketTimeout(timeout);

            // Assigned last, so a failure above leaves the client unbuilt and the configuration
            // unlocked.
            sdkHttpClient = httpClientBuilder.build();
        }
    }

    /**
     * Lookup order is https.proxyHost/Port, then http.proxyHost/Port, then HTTPS_PROXY, then
     * HTTP_PROXY. Host and port always come from the same source.
     */
    private static LicenseKeyRemoteConfigurer.ProxyConfig getSystemProxyConfig() {
        try {
            String proxyHost = System.getProperty("https.proxyHost");
            String proxyPort = System.getProperty("https.proxyPort");
            if (proxyHost == null || proxyPort == null) {
                proxyHost = System.getProperty("http.proxyHost");
                proxyPort = System.getProperty("http.proxyPort");
            }
            if (proxyHost == null || proxyPort == null) {
                String httpsUrl = System.getenv("HTTPS_PROXY");
                String httpUrl = System.getenv("HTTP_PROXY");
                String proxyUrl = httpsUrl != null ? httpsUrl : httpUrl;
                if (proxyUrl != null) {
                    URI proxyUri = new URI(proxyUrl);
                    proxyHost = proxyUri.getHost();
                    proxyPort = Integer.toString(proxyUri.getPort());
                }
            }
            if (proxyHost != null && proxyPort != null) {
                return new LicenseKeyRemoteConfigurer.ProxyConfig(proxyHost, Integer.parseInt(proxyPort));
            }
            return null;
        } catch (Exception e) {
            LoggingUtil.traceLog(LOGGER, "Failed to get system proxy config", e);
            return null;
        }
    }

}
