/*
 * Encodes bytes as lower-case base32 text by feeding them through a small bit buffer and emitting
 * one alphabet letter for every five bits; empty input gives empty text.
 */
package model;

/**
 * RFC 4648 base32, lower case and without padding.
 */
final class Base32 {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz234567";

    static String encode(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte value : bytes) {
            buffer = (buffer << 8) | (value & 0xFF);
            bits += 8;
            while (bits >= 5) {
                text.append(ALPHABET.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        // Leftover bits are padded with zeros on the right; one byte 0xFF emits the letter at 31,
        // then its last three bits shifted up by two give 28, so "74" with no padding characters.
        if (bits > 0) {
            text.append(ALPHABET.charAt((buffer << (5 - bits)) & 31));
        }
        return text.toString();
    }
}
