/*
 * Holds fixed message texts for exceptions thrown by the remote licensing code; the Kinesis sender
 * and the rotating client provider take their messages from here.
 */
package com.itextpdf.licensing.remote.exceptions;

/**
 * Contains string constants of exception messages.
 */
public final class LicenseKeyRemoteExceptionMessageConstant {
    public static final String CANNOT_GET_AUTH_DATA =
            "Cannot get authentication data.";
    public static final String ERROR_DURING_HTTP_REQUEST =
            "Exception during http request execution.";
    public static final String ERROR_DURING_SIGNING_REQUEST =
            "Exception during request signing.";
    public static final String INVALID_PROXY_SETTINGS =
            "Proxy host or port value is invalid";
    public static final String INVALID_REQUEST_TIMEOUT_SETTINGS =
            "Request timeout value is invalid";
    public static final String MISSING_ACCESS_SECRET_KEY =
            "Access and Secret should be present.";
    public static final String MISSING_CONTENT_TYPE_HEADER =
            "Content-Type header is required for signing.";
    public static final String PROXY_SETTINGS_ARE_SET_UP =
            "Proxy settings are already set up and in use. Proxy settings "
                    + "should be set up before the first license loading.";
    public static final String REQUEST_TIMEOUT_SETTINGS_ARE_SET_UP =
            "Request timeout settings are already set up and in use. Request timeout settings should be set up before " +
                    "the first license loading.";
    /**
     * Thrown by the collection constructor of RotationKinesisClientProvider when no client remains
     * after null elements are dropped, including for an empty collection.
     */
    public static final String ROTATION_PROVIDER_INVALID_ARGUMENT =
            "The \"clients\" argument must contain at least one not null client.";
    /**
     * Thrown by the single-client constructor of RotationKinesisClientProvider when it is given
     * null.
     */
    public static final String STATIC_PROVIDER_INVALID_ARGUMENT =
            "The \"client\" argument must be not null.";
    /**
     * Thrown by KinesisDataSender.sendRecord before any request when the array exceeds the
     * construction capacity, e.g. 1001 bytes against capacity 1000.
     */
    public static final String KINESIS_DATA_TO_SEND_SIZE_TOO_BIG =
            "The data record size to be sent is greater than max capacity.";
    /**
     * The private constructor blocks instantiation, since the class holds only static constants.
     */
    private LicenseKeyRemoteExceptionMessageConstant() {

    }
}
