package com.itextpdf.licensing.remote.auth;

import com.itextpdf.licensing.remote.PortingUtil;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteExceptionMessageConstant;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.regions.Region;

/**
 * A value object representaing data of a AWS credentials.
 */
public final class AwsCredentialsData {
    private final String access;
    private final String secret;
    private final String session;

    private final Region region;

    /**
     * Constructs a new {@link AwsCredentialsData} without a session token.
     *
     * @param accessKey an access key id
     * @param secretKey an access secret key
     * @param region    an AWS region code (e.g. {@code us-east-1})
     */
    public AwsCredentialsData(String accessKey, String secretKey, String region) {
        // A null session means signing adds no X-Amz-Security-Token header.
        this(accessKey, secretKey, null, region);
    }

    /**
     * Constructs a new {@link AwsCredentialsData}.
     *
     * @param accessKey an access key id
     * @param secretKey an access secret key
     * @param session   a AWS session token
     * @param region    an AWS region code (e.g. {@code us-east-1})
     */
    public AwsCredentialsData(String accessKey, String secretKey, String session, String region) {
        // Only access and secret are required. The session may be null.
        if (accessKey == null || secretKey == null) {
            throw new IllegalArgumentException(LicenseKeyRemoteExceptionMessageConstant.MISSING_ACCESS_SECRET_KEY);
        }
        this.access = accessKey;
        this.secret = secretKey;
        this.session = session;
        this.region = Region.of(region);
    }

    /**
     * Get an access key id.
     *
     * @return an access key id
     */
    public String getAccess() {
        return access;
    }

    /**
     * Get an access key secret.
     *
     * @return an access key secret
     */
    public String getSecret() {
        return secret;
    }

    /**
     * Get session token.
     *
     * @return session token. Can be {@code null}.
     */
    public String getSession() {
        return session;
    }

    /**
     * Get region of a AWS.
     *
     * @return region of a AWS
     */
    public Region getRegion() {
        return region;
    }

    /**
     * Get a representative {@link AwsCredentials} object for this {@link AwsCredentialsData}.
     *
     * @return representative {@link AwsCredentials} object
     */
    public AwsCredentials getAwsCredentials() {
        return PortingUtil.getAwsCredentialsObject(this.access, this.secret, this.session);
    }

    @Override
    public String toString() {
        // The secret is masked after five characters, and it cannot be null because the
        // constructor rejects that. Access and session are printed unmasked.
        return "AwsCredentialsData{"
                + "access='" + access + '\''
                + ", secret='" + (secret.length() > 5 ? secret.substring(0, 5) + "******" : secret) + '\''
                + ", session='" + session + '\''
                + ", region='" + region + '\''
                + '}';
    }
}
