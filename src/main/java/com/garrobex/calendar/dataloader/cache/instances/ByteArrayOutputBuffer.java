/*
 * An in-memory OutputStream that appends bytes to a growable array. It exposes the backing array
 * itself along with the count of bytes written, so readers must use only the first size() bytes.
 */
package com.garrobex.calendar.dataloader.cache.instances;

import com.garrobex.common.ui.util.Preconditions;

import java.io.OutputStream;
import java.util.Arrays;

public class ByteArrayOutputBuffer extends OutputStream {
    /**
     * Bytes at index count and beyond are spare capacity; getBuffer hands out this same array
     * without copying.
     */
    private byte[] buffer;
    private int count;

    public ByteArrayOutputBuffer() {
        this(32);
    }

    public ByteArrayOutputBuffer(final int size) {
        // Zero is allowed; the first grow then sets the capacity straight to the required size.
        Preconditions.checkArgument(size >= 0, "Negative initial size: %s", size);
        buffer = new byte[size];
    }

    @Override
    public void write(final int data) {
        ensureCapacity(count + 1);
        buffer[count] = (byte) data;
        count += 1;
    }

    @Override
    public void write(final byte[] source, final int off, final int len) {
        // Rejects a range that starts outside source or runs past its end.
        if (off < 0 || off > source.length || len < 0 || off + len - source.length > 0) {
            throw new IndexOutOfBoundsException();
        }
        ensureCapacity(count + len);
        System.arraycopy(source, off, buffer, count, len);
        count += len;
    }

    /**
     * Nothing is released, so writes still work after close.
     */
    @Override
    public void close() {
        // do nothing
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int size() {
        return count;
    }

    private void ensureCapacity(final int minCapacity) {
        if (minCapacity - buffer.length > 0) {
            grow(minCapacity);
        }
    }

    private void grow(final int minCapacity) {
        // Doubling first: a 32-byte array needing 40 bytes grows to 64, but writing 100 bytes into
        // it grows to exactly 100.
        int newBufferSize = buffer.length << 1;
        if (newBufferSize - minCapacity < 0) {
            newBufferSize = minCapacity;
        }
        // A negative size means the doubling overflowed; it falls back to Integer.MAX_VALUE unless
        // minCapacity is negative too.
        if (newBufferSize < 0) {
            if (minCapacity < 0) {
                throw new OutOfMemoryError();
            }
            newBufferSize = Integer.MAX_VALUE;
        }
        // Existing bytes are kept and the new tail is zero-filled.
        buffer = Arrays.copyOf(buffer, newBufferSize);
    }
}
