package com.itextpdf.licensing.remote.kinesis;

import java.nio.ByteBuffer;

/**
 * Reusable buffer of a fixed capacity that holds the data of one Kinesis record.
 */
public final class KinesisRecordDataBuffer {
    private final byte[] data;
    private int length;

    /**
     * Creates a new instance of {@link KinesisRecordDataBuffer}.
     *
     * @param capacity the largest number of bytes one record may hold
     */
    public KinesisRecordDataBuffer(int capacity) {
        this.data = new byte[capacity];
    }

    /**
     * Replaces the buffered data with a copy of the given bytes.
     *
     * @param bytes the record data, no longer than the capacity
     */
    public void wrap(byte[] bytes) {
        System.arraycopy(bytes, 0, data, 0, bytes.length);
        this.length = bytes.length;
    }

    /**
     * Gets the buffered data as a record.
     *
     * @return a {@link ByteBuffer} with exactly the bytes last wrapped
     */
    public ByteBuffer toRecordData() {
        return ByteBuffer.wrap(data, 0, length);
    }
}
