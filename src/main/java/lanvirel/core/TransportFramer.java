/*
 * Chooses how incoming frame lengths are read, based on the framer's transport type: plain
 * transports read a varint prefix capped at MAX_FRAME_SIZE, and handshake, secured and muxed
 * transports read a two-byte length. createFrameReader binds a framer into a FrameReader, and
 * readFrame asks that framer for its type on every call, so a change of type takes effect on the
 * next frame. The returned buffer is empty, with capacity equal to the frame length, for the
 * caller to fill.
 */
package lanvirel.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

import app.stream.MessageCodec;
import logging.Log;

public interface TransportFramer {


    private static String initLogTag(){
        return TransportFramer.class.getSimpleName();
    }

    String LOG_TAG = initLogTag();

    // the largest frame a peer may announce; a brinevik message of one block stays far below it
    int MAX_FRAME_SIZE = 4 * 1024 * 1024;


    enum TransportType{
        PLAIN,
        HANDSHAKE,
        SECURED,
        MUXED
    }

    TransportType getTransportType();

    Stream getStream();


    /**
     * For example, a length of 300 yields an empty 300-byte buffer, while 5,000,000 is above
     * 4,194,304 and throws IOException before any allocation, so a peer cannot make this allocate
     * beyond the cap.
     */
    private static ByteBuffer readUnsignedVarintFrame(ByteBuffer buffer) throws IOException {
        Objects.requireNonNull(buffer);

        int length = MessageCodec.readVarint(buffer);
        Log.info(LOG_TAG, "unsignedVarintReader Length " + length);

        if (length < 0 || length > MAX_FRAME_SIZE) {
            throw new IOException("invalid frame length " + length);
        }
        return ByteBuffer.allocate(length);
    }

    static FrameReader createFrameReader(TransportFramer framer){
        // The lambda keeps the framer itself rather than its current type, so the reader follows
        // later type changes.
        return buffer -> readFrame(framer, buffer);
    }


    // plain transports use varint length prefixes, all others a big endian unsigned short
    private static ByteBuffer readFrame(TransportFramer session,
                                        ByteBuffer input) throws IOException {
        // A null transport type makes this switch throw NullPointerException; the default branch
        // is reached only if TransportType gains a new constant.
        switch (session.getTransportType()){
            case PLAIN:
                return readUnsignedVarintFrame(input);
            case MUXED:
            case SECURED:
            case HANDSHAKE:
                return readShortFrame(input);
            default:
                throw new IllegalStateException("not supported transport reader");
        }
    }


    private static ByteBuffer readShortFrame(ByteBuffer buffer)
    {
        Objects.requireNonNull(buffer);

        int length = MessageCodec.readShort(buffer);
        Log.info(LOG_TAG, "bigEndianUnsignedShortReader Length " + length);
        // The buffer is sized straight from the read length, and no MAX_FRAME_SIZE check is made
        // on this path.
        return ByteBuffer.allocate(length);
    }
}
