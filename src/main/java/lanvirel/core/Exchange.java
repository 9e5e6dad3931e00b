/*
 * request opens the stream and writes the multistream line and the protocol line. When the other
 * side echoes the protocol, negotiate writes the message and half-closes. The first data completes
 * the future, and a terminated stream completes it with null. An error or an unexpected protocol
 * fails it. CompletableFuture ignores any completion after the first.
 */
package lanvirel.core;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import app.stream.MessageCodec;

import mux.Context;

/**
 * One request on a new stream: selects the protocol with the multistream lines, writes one framed
 * message and gives the answer, or null when the other side ends the stream without one.
 */
public final class Exchange implements StreamHandler {
    private final String protocol;
    private final byte[] message;
    private final CompletableFuture<byte[]> answer = new CompletableFuture<>();

    private Exchange(String protocol, byte[] message) {
        this.protocol = protocol;
        this.message = message;
    }

    public static CompletableFuture<byte[]> request(Connection connection, String protocol,
                                                    byte[] message) {
        Exchange exchange = new Exchange(protocol, message);
        connection.newStream(exchange).thenApply(stream -> stream.write(
                MessageCodec.encodeLines("/multistream/1.0.0", protocol)));
        return exchange.answer;
    }

    /**
     * The message with its varint length in front, as streams frame it.
     */
    public static byte[] frame(byte[] message) {
        // Sized exactly for the varint and the message, so array() returns the framed bytes with
        // nothing left over.
        ByteBuffer buffer = ByteBuffer.allocate(MessageCodec.varintSize(message.length) + message.length);
        MessageCodec.writeVarint(buffer, message.length);
        return buffer.put(message).array();
    }

    @Override
    public void negotiate(Stream stream, String protocolId) {
        if (protocolId.equals(protocol)) {
            stream.write(message).thenApply(Stream::halfClose);
        } else if (!protocolId.equals("/multistream/1.0.0")) {
            onError(stream, new Exception("Token " + protocolId + " not supported"));
        }
    }

    @Override
    public void onError(Stream stream, Throwable throwable) {
        answer.completeExceptionally(throwable);
        stream.close();
    }

    @Override
    public void onData(Stream stream, ByteBuffer data) {
        answer.complete(data.array());
    }

    @Override
    public void onTerminated(Context context) {
        answer.complete(null);
    }
}
