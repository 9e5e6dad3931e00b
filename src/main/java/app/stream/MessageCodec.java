/*
 * Byte-level helpers for the stream protocol. Lengths are unsigned varints holding 7 bits per
 * byte, lowest group first, with the top bit set on every byte but the last. readVarint,
 * writeVarint and varintSize implement these, and splitIntoChunks and encodeLines build
 * length-prefixed messages on top of them. The remaining helpers join or search arrays, read a
 * two-byte integer and recognise negotiation lines such as "/name\n", "na\n" and "ls\n".
 */
package app.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.protobuf.MessageLite;

public class MessageCodec {

    /**
     * Copies the arrays back to back in argument order; passing no arrays gives an empty array.
     */
    public static byte[] concat(byte[]... arrays) {
        int totalLength = 0;
        for (byte[] arr : arrays) {
            totalLength += arr.length;
        }
        byte[] result = new byte[totalLength];
        int offset = 0;
        for (byte[] arr : arrays) {
            System.arraycopy(arr, 0, result, offset, arr.length);
            offset += arr.length;
        }
        return result;
    }


    public static int[] concatInts(int[]... arrays) {
        int totalLength = 0;
        for (int[] arr : arrays) {
            totalLength += arr.length;
        }

        int[] result = new int[totalLength];
        int offset = 0;
        for (int[] arr : arrays) {
            System.arraycopy(arr, 0, result, offset, arr.length);
            offset += arr.length;
        }
        return result;
    }

    /**
     * Splits a buffer of varint-prefixed messages: [2, x, y, 1, z] yields one buffer holding xy
     * and one holding z. Each message gets its own buffer filled by put, so its position ends at
     * its limit and its content is reached through array().
     */
    public static List<ByteBuffer> splitIntoChunks(ByteBuffer buffer) throws Exception {
        List<ByteBuffer> chunks = new ArrayList<>();
        int length = readVarint(buffer);

        // A zero or negative length aborts the whole split with an exception, not just this
        // message.
        if (length <= 0) {
            throw new Exception("invalid length of <= 0");
        }
        if (length > buffer.remaining()) {
            // incomplete chunk, the remaining bytes are consumed and dropped
            buffer.position(buffer.limit());
            return chunks;
        }
        ByteBuffer buf = ByteBuffer.allocate(length);
        int limit = Math.min(buf.capacity(), buffer.remaining());

        for (int i = 0; i < limit; i++) {
            buf.put(buffer.get());
        }
        if (limit == buf.capacity()) {
            chunks.add(buf);
        }
        // Bytes after this message are split by recursion until the buffer is drained.
        if (buffer.remaining() > 0) {
            List<ByteBuffer> more = splitIntoChunks(buffer);
            chunks.addAll(more);
        }

        return chunks;
    }

    /**
     * writeDelimitedTo prefixes the serialized message with its varint length, so the result fits
     * the prefixed format splitIntoChunks reads. Any failure becomes an IllegalStateException.
     */
    public static byte[] toBytes(MessageLite encodable) {
        try {
            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                encodable.writeDelimitedTo(buffer);
                return buffer.toByteArray();
            }
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each string becomes a varint length, its UTF-8 bytes and a newline, and the length counts
     * the newline. An 18-byte string gets the prefix 19 in one byte, 20 bytes in all.
     */
    public static byte[] encodeLines(String... contents) {
        try {
            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                for (String content : contents) {

                    byte[] bytes = content.getBytes(StandardCharsets.UTF_8);

                    int len = bytes.length + 1;

                    ByteBuffer sizeBuffer = ByteBuffer.allocate(varintSize(len));
                    writeVarint(sizeBuffer, len);
                    buffer.write(sizeBuffer.array());
                    buffer.write(bytes);
                    buffer.write('\n');
                }
                return buffer.toByteArray();
            }
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads two bytes big-endian, and the first byte keeps its sign: 0x01 0x02 gives 258, and 0xFF
     * 0xFE gives -2.
     */
    public static int readShort(ByteBuffer buffer) {
        byte first = buffer.get();
        byte last = buffer.get();
        int value = first;
        value = (value << 8) | (last & 0xFF);
        return value;
    }

    /**
     * Returns the first index where sequence occurs in array. An empty sequence gives 0, and an
     * absent sequence or one longer than array gives -1. For {1, 2, 3} and {2, 3} the result is 1.
     */
    public static int indexOfBytes(byte[] array, byte[] sequence) {
        if (sequence.length == 0) {
            return 0;
        }
        for (int i = 0; i < array.length - sequence.length + 1; i++) {
            boolean found = true;
            for (int j = 0; j < sequence.length; j++) {
                if (array[i + j] != sequence[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only messages of three or more bytes are checked; a shorter message is never a protocol
     * message.
     */
    public static boolean isProtocolMessage(byte[] message) {

        if(message.length > 2) {
            // A protocol id line starts with '/' and ends with the newline byte 0x0a.
            if (message[0] == '/' && message[message.length - 1] == 0x0a) {
                return true;
            }
            if (message[0] == 'n' && message[1] == 'a' && message[2] == 0x0a) {
                // na\n
                return true;
            }

            // "ls\n" is the other recognised three-byte prefix.
            return message[0] == 'l' && message[1] == 's' && message[2] == 0x0a;
        }
        return false;
    }

    /**
     * Accumulates 7-bit groups, lowest first, over at most five bytes: 0xAC 0x02 gives 44 + 2 *
     * 128 = 300. Reading past the buffer's limit throws BufferUnderflowException.
     */
    public static int readVarint(ByteBuffer buffer) throws IOException {
        int result = 0;
        int shift = 0;
        int continuation = 0;
        do {
            int value = buffer.get() & 0xFF;
            result |= (value & 0x7F) << (7 * shift);
            shift++;

            continuation = (value & 0x80);
        } while (continuation == 0x80 && shift < 5);

        // A fifth byte with its continuation bit still set makes the sequence too long for an int.
        if (continuation == 0x80) {
            throw new IOException("invalid unsigned variant sequence");
        }
        return result;
    }

    /**
     * Counts the 7-bit groups needed for a non-negative value: 127 needs 1 byte and 300 needs 2.
     */
    public static int varintSize(int value) {
        int size = 0;
        value >>= 7;

        while (value != 0) {
            value >>= 7;
            size++;
        }
        return size + 1;
    }

    /**
     * Writes the low 7 bits with the continuation bit set while higher bits remain, so 300 becomes
     * 0xAC then 0x02. Because of the unsigned shift, a negative value ends after five bytes.
     */
    public static void writeVarint(ByteBuffer buffer, int value) {
        while (true) {
            if ((value >>> 7) != 0) {
                buffer.put((byte) (value & 0x7F | 0x80));
            } else {
                buffer.put((byte) (value & 0x7F));
                break;
            }
            value >>>= 7;
        }
    }
}
