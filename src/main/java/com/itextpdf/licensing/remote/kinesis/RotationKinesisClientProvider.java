package com.itextpdf.licensing.remote.kinesis;

import com.itextpdf.licensing.remote.PortingUtil;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteExceptionMessageConstant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import software.amazon.awssdk.services.kinesis.KinesisClient;

/**
 * Provides a {@link KinesisClient} to send requests. Allows Kinesis Client
 * to be rotated for rotation of credentials for Kinesis Client. It is useful
 * when there are several credentials provided and there is no predefined
 * scheme for choosing between them and no overall strategy feature of such
 * as including key rotation, expiration, failure detection. In such case it
 * is simpler to just try credentials one by one if request is failed with
 * exist ones.
 */
public final class RotationKinesisClientProvider implements IKinesisClientProvider {
    private final List<KinesisClient> clients;
    /**
     * Index into clients, kept within 0 to size - 1 by refresh. Volatile so that a refresh on one
     * thread is seen by getClient on others.
     */
    private volatile int current = 0;

    /**
     * Creates new instance of {@link RotationKinesisClientProvider} from single
     * {@link KinesisClient} object.
     *
     * @param client Single Kinesis Client to always use.
     */
    public RotationKinesisClientProvider(KinesisClient client) {
        if (client == null) {
            throw new IllegalArgumentException(
                    LicenseKeyRemoteExceptionMessageConstant.STATIC_PROVIDER_INVALID_ARGUMENT);
        }

        // With a one-element list, refresh always goes back to index 0, so this client is always
        // the one used.
        this.clients = PortingUtil.singletonList(client);
    }

    /**
     * Creates new instance of {@link RotationKinesisClientProvider} from
     * Collection of {@link KinesisClient}. Note that {@code null}
     * clients from collection will be silently ignored.
     *
     * @param clients Collection of Kinesis Clients to rotate with.
     */
    public RotationKinesisClientProvider(Collection<KinesisClient> clients) {
        // Copies the collection, so later changes to it do not affect the rotation. A null
        // collection throws NullPointerException in the loop.
        this.clients = new ArrayList<>();
        for (KinesisClient client : clients) {
            if (client != null) {
                this.clients.add(client);
            }
        }

        if (this.clients.isEmpty()) {
            throw new IllegalArgumentException(
                    LicenseKeyRemoteExceptionMessageConstant.ROTATION_PROVIDER_INVALID_ARGUMENT);
        }
    }

    /**
     * Returns currently loaded client from list.
     * @return Currently loaded client from list.
     */
    @Override
    public KinesisClient getClient() {
        return this.clients.get(current);
    }

    /**
     * Loads next client in list. Used for loading next Kinesis Client when the
     * previous one is not applicable.
     */
    @Override
    public void refresh() {
       // Computed in a local so current never holds size, not even briefly. With three clients,
       // index 2 wraps to 0.
       int local = this.current + 1;
       if (local >= this.clients.size()) {
           local = 0;
       }
       this.current = local;
    }
}
