package com.itextpdf.licensing.remote.kinesis;

import software.amazon.awssdk.services.kinesis.KinesisClient;

/**
 * Interface of provider for Kinesis Client that allows rotation (see
 * {@link RotationKinesisClientProvider}).
 */
public interface IKinesisClientProvider {
    /**
     * Obtains Kinesis Client to be used for request for now.
     *
     * @return Kinesis Client.
     */
    KinesisClient getClient();

    /**
     * Refreshes state of Kinesis Client Provider to make it ready for obtaining next client.
     */
    void refresh();
}
