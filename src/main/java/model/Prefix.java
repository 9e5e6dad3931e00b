/*
 * Holds, reads and writes the four varint fields that lead a content id. read consumes them from a
 * shared buffer so the caller can take the digest that follows, and varints writes any list of
 * values, which Request and Packet also use to build multihash prefixes. toCid hashes data into a
 * Request, and isValid marks the only form that Request.fromBytes accepts.
 */
package model;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.stream.MessageCodec;

/**
 * The prefix of a content id: version, codec, multihash type and digest length, each a varint.
 */
public final class Prefix {
    public static final int DAG_PB = 0x70;
    public static final int SHA2_256 = 0x12;

    private final int version;
    private final int codec;
    private final int hashType;
    private final int hashLength;

    public Prefix(int version, int codec, int hashType, int hashLength) {
        this.version = version;
        this.codec = codec;
        this.hashType = hashType;
        this.hashLength = hashLength;
    }

    /**
     * Only the four fields are read; any bytes after them are ignored here.
     */
    public static Prefix decode(byte[] bytes) throws IOException {
        return read(ByteBuffer.wrap(bytes));
    }

    static Prefix read(ByteBuffer buffer) throws IOException {
        return new Prefix(MessageCodec.readVarint(buffer), MessageCodec.readVarint(buffer),
                MessageCodec.readVarint(buffer), MessageCodec.readVarint(buffer));
    }

    /**
     * The content id of data under this prefix: its sha2-256 digest.
     */
    public static Request toCid(Prefix prefix, byte[] data) throws NoSuchAlgorithmException {
        // SHA-256 is the one digest computed, so only a 32-byte sha2-256 prefix can hash data; any
        // other type or length is refused with NoSuchAlgorithmException.
        if (prefix.hashType != SHA2_256 || prefix.hashLength != 32) {
            throw new NoSuchAlgorithmException("hash type " + prefix.hashType + " not supported");
        }
        return new Request(prefix, MessageDigest.getInstance("SHA-256").digest(data));
    }

    static byte[] varints(int... values) {
        // The exact size is summed first so the buffer is allocated once and array() returns no
        // unused tail.
        int size = 0;
        for (int value : values) {
            size += MessageCodec.varintSize(value);
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        for (int value : values) {
            MessageCodec.writeVarint(buffer, value);
        }
        return buffer.array();
    }

    public byte[] toBytes() {
        return varints(version, codec, hashType, hashLength);
    }

    int getHashType() {
        return hashType;
    }

    int getHashLength() {
        return hashLength;
    }

    boolean isValid() {
        // The codec is not checked, so version 1 with any codec passes as long as the hash is a
        // 32-byte sha2-256.
        return version == 1 && hashType == SHA2_256 && hashLength == 32;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Prefix)) return false;
        Prefix prefix = (Prefix) other;
        return version == prefix.version && codec == prefix.codec
                && hashType == prefix.hashType && hashLength == prefix.hashLength;
    }

    @Override
    public int hashCode() {
        return ((version * 31 + codec) * 31 + hashType) * 31 + hashLength;
    }
}
