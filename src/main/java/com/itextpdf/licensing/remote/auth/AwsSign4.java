/*
 * Signs an HTTP request with the AWS Signature Version 4 scheme by adding Host, X-Amz-Date, an
 * optional X-Amz-Security-Token and an Authorization header to a caller's sorted header map.
 * applyAwsSign4 adds the dated headers first. getSignature then builds the canonical request from
 * every header in the map, hashes it into a string to sign, and signs that with a key that
 * createSignatureKey derives from the secret through date, region and service. Because the map is
 * iterated in key order, every header present at signing time is listed and signed.
 */
package com.itextpdf.licensing.remote.auth;

import com.itextpdf.commons.utils.StringNormalizer;
import com.itextpdf.licensing.remote.LoggingUtil;
import com.itextpdf.licensing.remote.PortingUtil;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteExceptionMessageConstant;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of AWS Sign4 sign in process.
 */
public final class AwsSign4 {

    private static final Logger LOGGER = LoggerFactory.getLogger(AwsSign4.class);

    public static final String HOST_HEADER = "Host";
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String X_AMZ_DATE_HEADER = "X-Amz-Date";
    public static final String X_AMZ_SECURITY_TOKEN_HEADER = "X-Amz-Security-Token";
    public static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String HASHING_ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String AWS4_REQUEST = "aws4_request";
    /**
     * The canonical request always carries an empty query line.
     */
    private static final String STANDARDIZED_QUERY_STRING = "";

    private AwsSign4() {
        //private constructor to prevent instantiation
    }

    /**
     * Apply AWS Sign4 sign in process to provided http headers.
     *
     * @param host            host name
     * @param path            path
     * @param httpMethod      HTTP method (e.g. {@code POST})
     * @param serviceName     service name (e.g. {@code execute-api})
     * @param headers         HTTP headers
     * @param body            HTTP request body
     * @param credentialsData credentials data
     */
    public static void applyAwsSign4(String host, String path, String httpMethod, String serviceName,
                                     TreeMap<String, String> headers, String body, AwsCredentialsData credentialsData) {
        if (credentialsData == null) {
            return;
        }

        // Content-Type must already be in the map, so it is among the signed headers and the
        // signed-header list is never empty.
        if (!headers.containsKey(CONTENT_TYPE_HEADER)) {
            throw new IllegalArgumentException(LicenseKeyRemoteExceptionMessageConstant.MISSING_CONTENT_TYPE_HEADER);
        }

        final String timestamp = PortingUtil.getAwsCurrentUtcTimestamp();
        // The part before 'T' becomes the date in the credential scope and key derivation, so the
        // timestamp must contain a 'T', or substring throws.
        final String datestamp = timestamp.substring(0, timestamp.indexOf('T'));

        headers.put(HOST_HEADER, host);
        headers.put(X_AMZ_DATE_HEADER, timestamp);
        final String session = credentialsData.getSession();
        // Present only for session credentials; when added before signing, the token is itself
        // signed.
        if (session != null) {
            headers.put(X_AMZ_SECURITY_TOKEN_HEADER, session);
        }

        final String awsSign = getSignature(path, httpMethod, serviceName, headers, body, credentialsData, datestamp,
                timestamp);

        // Added after the signature is computed, so Authorization is never among the signed
        // headers.
        headers.put(AUTHORIZATION_HEADER, awsSign);

        LoggingUtil.traceLog(LOGGER, "AWS Signature headers:\n"
                        + HOST_HEADER + ": {0}\n"
                        + X_AMZ_DATE_HEADER + ": {1}\n"
                        + X_AMZ_SECURITY_TOKEN_HEADER + ": {2}\n"
                        + AUTHORIZATION_HEADER + ": {3}",
                host, timestamp, session, LoggingUtil.redactPii(awsSign));

    }

    private static String getSignature(String path, String httpMethod, String serviceName,
                                       TreeMap<String, String> headers, String body,
                                       AwsCredentialsData credentialsData, String datestamp, String timestamp) {
        LoggingUtil.traceLog(LOGGER, "AWS Signature path: {0}, httpMethod: {1}, serviceName: {2}",
                path, httpMethod, serviceName);
        StringBuilder standardizedHeadersBuilder = new StringBuilder();
        StringBuilder signedHeadersBuilder = new StringBuilder();
        // The TreeMap orders keys by their original case; for the capitalized names used here that
        // equals lowercase order. With Content-Type, Host and X-Amz-Date this yields lines like
        // "host:value" and the list "content-type;host;x-amz-date;".
        for (Map.Entry<String, String> header : headers.entrySet()) {
            standardizedHeadersBuilder
                    .append(StringNormalizer.toLowerCase(header.getKey())).append(':')
                    .append(header.getValue()).append('\n');
            signedHeadersBuilder.append(StringNormalizer.toLowerCase(header.getKey())).append(';');
        }

        final String standardizedHeaders = standardizedHeadersBuilder.toString();
        LoggingUtil.traceLog(LOGGER,"AWS Signature standardized headers: {0}", standardizedHeaders);
        String signedHeaders = signedHeadersBuilder.toString();
        // Drops the trailing ';'; safe because the map always holds Content-Type at this point.
        signedHeaders = signedHeaders.substring(0, signedHeaders.length() - 1);

        final String payloadHash = PortingUtil.sha256HashCalculate(body.getBytes(StandardCharsets.UTF_8));

        // The header block already ends in '\n', so the extra '\n' produces the blank line between
        // the headers and the signed-header list.
        final String standardizedRequest =
                httpMethod + "\n"
                        + path + "\n"
                        + STANDARDIZED_QUERY_STRING + "\n"
                        + standardizedHeaders + "\n"
                        + signedHeaders + "\n"
                        + payloadHash;

        final String regionName = credentialsData.getRegion().id();

        final String credentialScope =
                datestamp + "/" + regionName + "/" + serviceName + "/" + AWS4_REQUEST;

        // The string to sign ties the algorithm, the full timestamp and the scope to the hash of
        // the canonical request.
        final String sts = HASHING_ALGORITHM + "\n"
                + timestamp + "\n"
                + credentialScope + "\n"
                + PortingUtil.sha256HashCalculate(standardizedRequest.getBytes(StandardCharsets.UTF_8));

        final byte[] signatureKey = createSignatureKey(credentialsData.getSecret(), datestamp, regionName, serviceName);

        // The HMAC is keyed by the derived key, not by the raw secret, and is hex-encoded for the
        // header.
        final String signature = PortingUtil.toHexString(PortingUtil.hmacSha256HashCalculate(signatureKey, sts));

        // Yields "AWS4-HMAC-SHA256 Credential=access/scope, SignedHeaders=list, Signature=hex".
        return HASHING_ALGORITHM + " Credential=" + credentialsData.getAccess() + "/" + credentialScope
                + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature;
    }

    /**
     * Each HMAC output keys the next step: "AWS4"+secret signs the date, then region, then
     * service, then the literal "aws4_request".
     */
    private static byte[] createSignatureKey(String key, String datestamp, String region, String service) {
        byte[] keyDate = PortingUtil.hmacSha256HashCalculate(("AWS4" + key).getBytes(StandardCharsets.UTF_8),
                datestamp);
        byte[] keyRegion = PortingUtil.hmacSha256HashCalculate(keyDate, region);
        byte[] keyService = PortingUtil.hmacSha256HashCalculate(keyRegion, service);

        return PortingUtil.hmacSha256HashCalculate(keyService, AWS4_REQUEST);
    }
}
