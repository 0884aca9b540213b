/*
 * Turns a key and two 64-bit flag words into one colon-separated string and parses it back. Any
 * malformed input decodes to two zero words instead of an error.
 */
package com.garrobex.common.util;

/**
 * Packs a pair of flag words into the string form a column of the message provider stores, and
 * reads it back. The string is "key:first:second" with both words in hexadecimal.
 */
public final class ShowSplatCodec {

    /**
     * The two flag words of a decoded value. Both are 0 when the value was absent or unreadable.
     */
    public static final class Decoded {
        public final long flagsA;
        public final long flagsB;

        Decoded(long flagsA, long flagsB) {
            this.flagsA = flagsA;
            this.flagsB = flagsB;
        }
    }

    private ShowSplatCodec() {
    }

    public static String encode(String key, long flagsA, long flagsB) {
        // toHexString writes the unsigned two's-complement form, so negative words survive. For
        // example, encode("k", 255, -1) gives "k:ff:ffffffffffffffff".
        return key + ':' + Long.toHexString(flagsA) + ':' + Long.toHexString(flagsB);
    }

    public static Decoded decode(String key, String value) {
        if (value != null) {
            // A key that contains ':' yields more than three parts and is rejected. split also
            // drops trailing empty strings, so "k:ff:" has two parts.
            final String[] parts = value.split(":");
            // The stored key must equal the expected one; a mismatch reads as empty.
            if (parts.length == 3 && parts[0].equals(key)) {
                try {
                    // parseUnsignedLong accepts the full 16-digit range that encode can produce.
                    return new Decoded(Long.parseUnsignedLong(parts[1], 16), Long.parseUnsignedLong(parts[2], 16));
                } catch (NumberFormatException e) {
                    // unreadable: fall through to the empty value
                }
            }
        }
        return new Decoded(0, 0);
    }
}
