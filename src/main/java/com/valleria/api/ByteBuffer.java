package com.valleria.api;

/**
 * A byte array that grows as bytes are appended.
 */
class ByteBuffer {
    private byte[] buffer = new byte[0];

    void appendByte(byte value) {
        appendBytes(new byte[]{value});
    }

    /**
     * Adds the bytes at the end. null adds nothing.
     */
    void appendBytes(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        byte[] grown = new byte[buffer.length + bytes.length];
        System.arraycopy(buffer, 0, grown, 0, buffer.length);
        System.arraycopy(bytes, 0, grown, buffer.length, bytes.length);
        buffer = grown;
    }

    byte[] getBuffer() {
        // Hands out the live array, not a copy; an append swaps in a new array, so earlier results
        // stay as they were.
        return buffer;
    }
}
