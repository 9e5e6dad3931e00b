/*
 * Builds a peer id by hashing a public key with SHA-256 and putting the sha2-256 type and digest
 * length before the digest as varints, the multihash layout. Ids compare, hash and print by those
 * bytes, and the text form is plain base32 with no multibase letter.
 */
package model;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import app.stream.MessageCodec;

/**
 * A peer id: the sha2-256 multihash of the peer's public key.
 */
public final class Packet {
    private final byte[] bytes;

    private Packet(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Packet fromPublicKey(byte[] publicKey) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(publicKey);
        return new Packet(MessageCodec.concat(Prefix.varints(Prefix.SHA2_256, digest.length), digest));
    }

    public String asString() {
        return Base32.encode(bytes);
    }

    @Override
    public boolean equals(Object other) {
        // Because equality and hash go by byte content, two ids made from the same key match as
        // map and set keys.
        return other instanceof Packet && Arrays.equals(bytes, ((Packet) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return asString();
    }
}
