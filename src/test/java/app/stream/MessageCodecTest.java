/*
 * Plain JUnit tests of MessageCodec. Each encoded line gets a trailing newline and a varint length
 * prefix, and the test checks that these read back. splitIntoChunks keeps whole chunks and drops a
 * trailing partial one. Protocol messages are told apart from other bytes.
 */
package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class MessageCodecTest {

    @Test
    public void encodedLinesReadBackWithTheirVarintLengths() throws Exception {
        String longLine = "/" + "x".repeat(200);
        ByteBuffer buffer = ByteBuffer.wrap(MessageCodec.encodeLines("/multistream/1.0.0", longLine));
        // 19 is the 18 characters of the line plus the newline, which fits in one varint byte.
        assertEquals(19, MessageCodec.readVarint(buffer));
        byte[] first = new byte[19];
        buffer.get(first);
        assertEquals("/multistream/1.0.0\n", new String(first, StandardCharsets.UTF_8));
        // The 201-character line plus its newline is 202 bytes, which needs two varint bytes;
        // after them exactly the payload remains.
        assertEquals(202, MessageCodec.readVarint(buffer));
        assertEquals(202, buffer.remaining());
        // Five bytes that all have the continuation bit set and never end must be rejected with
        // IOException.
        assertThrows(IOException.class, () -> MessageCodec.readVarint(ByteBuffer.wrap(
                new byte[]{(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80})));
    }

    @Test
    public void splitIntoChunksDropsAPartialChunk() throws Exception {
        byte[] lines = MessageCodec.encodeLines("/a", "/bc");
        // Appends a length prefix of 10 followed by only one byte, so an incomplete chunk follows
        // the two whole ones.
        byte[] partial = MessageCodec.concat(lines, new byte[]{10, 'x'});
        // The incomplete chunk is dropped, not reported as an error, and each whole chunk keeps
        // its newline.
        List<ByteBuffer> chunks = MessageCodec.splitIntoChunks(ByteBuffer.wrap(partial));
        assertEquals(2, chunks.size());
        assertEquals("/bc\n", new String(chunks.get(1).array(), StandardCharsets.UTF_8));
        // A zero length prefix is refused.
        assertThrows(Exception.class, () -> MessageCodec.splitIntoChunks(ByteBuffer.wrap(new byte[]{0})));
    }

    @Test
    public void protocolMessagesAreTold() {
        // A newline-terminated path, "na" or "ls" counts. Text without the newline does not, and
        // neither do bytes that start with a control byte.
        assertTrue(MessageCodec.isProtocolMessage("/ipfs/brinevik/1.2.0\n".getBytes(StandardCharsets.UTF_8)));
        assertTrue(MessageCodec.isProtocolMessage("na\n".getBytes(StandardCharsets.UTF_8)));
        assertTrue(MessageCodec.isProtocolMessage("ls\n".getBytes(StandardCharsets.UTF_8)));
        assertFalse(MessageCodec.isProtocolMessage("/ipfs".getBytes(StandardCharsets.UTF_8)));
        assertFalse(MessageCodec.isProtocolMessage("na".getBytes(StandardCharsets.UTF_8)));
        assertFalse(MessageCodec.isProtocolMessage(new byte[]{0x0a, 0x01, '\n'}));
    }
}
