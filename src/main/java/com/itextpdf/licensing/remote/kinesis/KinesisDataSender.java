package com.itextpdf.licensing.remote.kinesis;

import com.itextpdf.licensing.remote.LoggingUtil;
import com.itextpdf.licensing.remote.PortingUtil;
import com.itextpdf.licensing.remote.auth.AwsSdkCredentialsProvider;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteException;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteExceptionMessageConstant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.kinesis.KinesisClient;

/**
 * Class for sending analytics data to Kinesis.
 */
public final class KinesisDataSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(KinesisDataSender.class);
    /**
     * Upper bound for one record; sendRecord rejects longer arrays, so only arrays up to this
     * length are ever wrapped into the buffer.
     */
    private final int capacity;
    private final String streamName;
    private final KinesisRecordDataBuffer buffer;
    private final AwsSdkCredentialsProvider credentialsProvider; // Nullable
    private KinesisClient client;

    /**
     * Creates new instance of {@link KinesisDataSender}. Allows sending
     * data into Kinesis of some specific capacity and stream name. Callee can
     * optionally provide {@link AwsSdkCredentialsProvider} for making the
     * request with AWS Sigv4 authentication. If no credentials provider is
     * provided callee then no authentication will be used.
     *
     * @param capacity Capacity of the data that be sent in one single Kinesis
     *                 request.
     * @param streamName Name of the stream to send the data to.
     * @param credentialsProvider Provider of credentials to authenticate
     *                            requests. If it is provided then the requests
     *                            will be authenticated with AWS Sigv4.
     */
    public KinesisDataSender(
            int capacity, String streamName,
            AwsSdkCredentialsProvider credentialsProvider) {
        LoggingUtil.traceLog(LOGGER,
                "Attempt to create Kinesis Writer with streamName = {0}",
                streamName);

        this.buffer = new KinesisRecordDataBuffer(capacity);
        this.capacity = capacity;
        this.streamName = streamName;
        this.credentialsProvider = credentialsProvider;
        this.client = PortingUtil
                .buildStandardKinesisClient(this.credentialsProvider);

        LoggingUtil.traceLog(LOGGER,
                "Kinesis Writer created with capacity = {0}, streamName = {1}",
                capacity, streamName);
    }

    /**
     * Sends byte[] packed into request to Kinesis.
     *
     * @param toSend byte[] to pack into request and send.
     * @return {@code true} if the request was successful, {@code false}
     *         otherwise.
     */
    public boolean sendRecord(byte[] toSend) {
        // The buffer and the client field are shared by all callers; locking on the buffer runs
        // each send, with its retry and client rebuild, one at a time.
        synchronized (buffer) {
            // A null array fails here with NullPointerException; an oversized one throws before
            // any request, so no retry happens either.
            if (toSend.length > capacity) {
                throw new LicenseKeyRemoteException(
                        LicenseKeyRemoteExceptionMessageConstant.KINESIS_DATA_TO_SEND_SIZE_TOO_BIG);
            }

            boolean didRetriedRequest = false;
            boolean successfulSend = false;
            try {
                LoggingUtil.traceLog(LOGGER,
                        "Attempt to send bytes[] with length = {0}",
                        toSend.length);

                successfulSend = sendRequest(toSend);

                // Without a credentials provider there is nothing to refresh, so a false result is
                // returned with no retry.
                if (!successfulSend && credentialsProvider != null) {
                    LoggingUtil.traceLog(LOGGER,
                            "Attempt to send bytes[] with length = {0} was "
                                    + "unsuccessful, retry",
                            toSend.length);

                    // Refresh credentials and rebuild the client before retrying.
                    credentialsProvider.refresh();
                    this.client = PortingUtil.buildStandardKinesisClient(
                            this.credentialsProvider);
                    // Marks the single retry as used, so an exception from the next request is
                    // rethrown by the catch below instead of causing a third attempt.
                    didRetriedRequest = true;
                    successfulSend = sendRequest(toSend);
                }
            } catch (Exception e) { // NOPMD
                // Retry request only when:
                // - It's the first attempt of retry to avoid growing into
                //   infinite cycle.
                // - AuthenticationProvider was provided and it has option
                //   to set new credentials (to prevent retrying the job twice
                //   in case of no authentication).
                if (credentialsProvider == null || didRetriedRequest) {
                    throw e;
                }

                LoggingUtil.traceLog(LOGGER,
                        "Attempt to send bytes[] with length = {0} failed "
                                + "with exception: {1}",
                        e, toSend.length, e.getMessage());

                // Refresh credentials and rebuild the client before retrying.
                credentialsProvider.refresh();
                this.client = PortingUtil
                        .buildStandardKinesisClient(this.credentialsProvider);
                // An exception from this second attempt leaves the catch and reaches the caller; a
                // false result is returned as is.
                successfulSend = sendRequest(toSend);
            }

            return successfulSend;
        }
    }

    /**
     * Wraps the given array again before every attempt, so the first attempt and the retry send
     * the same bytes.
     */
    private boolean sendRequest(byte[] toSend) {
        this.buffer.wrap(toSend);

        return PortingUtil
                .sendKinesisRequest(this.buffer, this.streamName, this.client);
    }
}
