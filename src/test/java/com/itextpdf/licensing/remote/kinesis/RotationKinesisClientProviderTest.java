/*
 * Checks that RotationKinesisClientProvider hands out its clients in list order, moves to the next
 * one on each refresh, wraps back to the first, and skips null entries. It also checks that
 * construction fails when no usable client is left.
 */
package com.itextpdf.licensing.remote.kinesis;

import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteExceptionMessageConstant;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.kinesis.KinesisClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RotationKinesisClientProviderTest {

    @Test
    void rotationWrapsAndDropsNulls() {
        KinesisClient first = client();
        KinesisClient second = client();
        // The null in the middle must be dropped. The order is then first, second, first, so the
        // second refresh wraps back to the start.
        IKinesisClientProvider provider = new RotationKinesisClientProvider(Arrays.asList(first, null, second));

        assertSame(first, provider.getClient());
        provider.refresh();
        assertSame(second, provider.getClient());
        provider.refresh();
        assertSame(first, provider.getClient());

        // With one client, refresh wraps straight back to the same instance.
        IKinesisClientProvider single = new RotationKinesisClientProvider(first);
        single.refresh();
        assertSame(first, single.getClient());
    }

    @Test
    void emptyOrNullClientsAreRefused() {
        // A list holding only null counts as empty once nulls are dropped, so it must fail with
        // the rotation message.
        assertEquals(LicenseKeyRemoteExceptionMessageConstant.ROTATION_PROVIDER_INVALID_ARGUMENT,
                assertThrows(IllegalArgumentException.class, () -> new RotationKinesisClientProvider(
                        Collections.singletonList((KinesisClient) null))).getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> new RotationKinesisClientProvider(Collections.<KinesisClient>emptyList()));
        // A null passed to the single-client constructor must give the static-provider message
        // instead.
        assertEquals(LicenseKeyRemoteExceptionMessageConstant.STATIC_PROVIDER_INVALID_ARGUMENT,
                assertThrows(IllegalArgumentException.class,
                        () -> new RotationKinesisClientProvider((KinesisClient) null)).getMessage());
    }

    /**
     * Each call builds a distinct do-nothing client, so assertSame can tell the instances apart
     * without reaching AWS.
     */
    private static KinesisClient client() {
        return new KinesisClient() {
            @Override
            public String serviceName() {
                return SERVICE_NAME;
            }

            @Override
            public void close() {
            }
        };
    }
}
