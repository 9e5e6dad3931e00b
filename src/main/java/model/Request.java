/*
 * Represents a version-1 content id as its prefix plus raw digest, parsed from bytes or from a
 * bare multihash and written back as bytes, multihash or base32 text. fromBytes is the single
 * parser; fromHash and the page read in PageDao_Impl go through it and get null for anything
 * malformed.
 */
package model;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.stream.MessageCodec;

/**
 * A content id (version 1): prefix and sha2-256 digest. Its text form is base32 with the
 * multibase prefix 'b'.
 */
public final class Request {
    private final Prefix prefix;
    private final byte[] digest;

    Request(Prefix prefix, byte[] digest) {
        this.prefix = prefix;
        this.digest = digest;
    }

    /**
     * The content id in the bytes, or null when they hold none.
     */
    public static Request fromBytes(byte[] bytes) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            Prefix prefix = Prefix.read(buffer);
            // After the four varints exactly hashLength bytes must remain, so a valid prefix
            // followed by 31 or 33 bytes is rejected, as is any prefix other than version 1,
            // sha2-256, length 32.
            if (!prefix.isValid() || buffer.remaining() != prefix.getHashLength()) {
                return null;
            }
            byte[] digest = new byte[buffer.remaining()];
            buffer.get(digest);
            return new Request(prefix, digest);
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * The dag-pb content id of a multihash, or null when it is not a sha2-256 multihash.
     */
    public static Request fromHash(byte[] hash) {
        // The hash must itself start with its type and length; prefixing version 1 and dag-pb
        // gives the four-field layout fromBytes expects.
        return fromBytes(MessageCodec.concat(Prefix.varints(1, Prefix.DAG_PB), hash));
    }

    public Prefix getPrefix() {
        return prefix;
    }

    /**
     * The multihash: type, length and digest.
     */
    public byte[] getHash() {
        return MessageCodec.concat(Prefix.varints(prefix.getHashType(), prefix.getHashLength()), digest);
    }

    public byte[] toBytes() {
        return MessageCodec.concat(prefix.toBytes(), digest);
    }

    public String toText() {
        return "b" + Base32.encode(toBytes());
    }

    public String asString() {
        return toText();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Request)) return false;
        Request request = (Request) other;
        return prefix.equals(request.prefix) && Arrays.equals(digest, request.digest);
    }

    @Override
    public int hashCode() {
        return 31 * prefix.hashCode() + Arrays.hashCode(digest);
    }
}
