package com.valleria.api;

/**
 * Converts between byte arrays and hex text, two digits a byte with no separator.
 */
class HexString {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    static String bufferToHex(byte[] buffer) {
        return bufferToHex(buffer, 0, buffer.length);
    }

    static String bufferToHex(byte[] buffer, int offset, int length) {
        StringBuilder hex = new StringBuilder(Math.max(length, 0) * 2);
        for (int i = offset; i < offset + length; i++) {
            // The mask keeps only the high nibble, which >> 4 sign-extends on negative bytes:
            // (byte) 0xAB gives "AB".
            hex.append(DIGITS[(buffer[i] >> 4) & 0x0F]);
            hex.append(DIGITS[buffer[i] & 0x0F]);
        }
        return hex.toString();
    }

    /**
     * Reads hex text in either case back into bytes. "" gives an empty array.
     */
    static byte[] hexToBuffer(String hex) {
        // An odd length ignores the last digit; a pair that is not hex throws.
        byte[] buffer = new byte[hex.length() / 2];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return buffer;
    }

    static String stringToHex(String text) {
        // Encodes with the platform default charset.
        return bufferToHex(text.getBytes());
    }
}
