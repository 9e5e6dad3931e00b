/*
 * Robolectric tests over two loopback nodes. A connection is counted on both servers, and both
 * count down when it closes. A stream reaches a protocol registered on the far side and gets its
 * answer, while an unknown protocol is refused with na. StreamDispatcher, fed events by hand,
 * turns bytes into protocol lines and frames the same way whatever the read boundaries are. It
 * closes a stream announcing an oversized frame and passes decoded pieces and the end of input to
 * the handler.
 */
package lanvirel.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.stream.ExceptionStreamHandler;
import app.stream.MessageCodec;
import app.stream.StreamDispatcher;
import codec.Decoder;
import model.Response;
import protocol.ProtocolSession;
import transport.Event;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends TwoNodes {

    @Test
    public void nodesConnectCountEachOtherAndCountDownOnClose() throws Exception {
        AtomicInteger connected = new AtomicInteger();
        AtomicInteger closed = new AtomicInteger();
        // The connect consumer fires once, on the accepting side; close events are expected from
        // both servers, 2 in total.
        serverB.setConnectConsumer(connection -> connected.incrementAndGet());
        serverA.setEventConsumer(connection -> closed.incrementAndGet());
        serverB.setEventConsumer(connection -> closed.incrementAndGet());

        Connection connection = connect(serverA, hostA, serverB);
        waitFor(() -> serverB.numConnections() == 1);
        assertEquals(1, serverA.numConnections());
        assertEquals(1, connected.get());
        assertEquals(serverB.getPeerId(), connection.getPeerId());
        assertEquals(serverA.getPeerId(), serverB.getConnections().get(0).getPeerId());
        assertTrue(hostA.isConnectedTo(serverB.getPeerId()));
        List<Response> closest = new ArrayList<>();
        // findClosest reports the observed address of the single connection, with a control that
        // never cancels.
        hostA.findClosest(() -> false, closest::add, null);
        assertEquals(List.of(connection.getObservedAddress()), closest);

        connection.close();
        // Closing one end must remove the connection from both servers and fire both close
        // consumers.
        waitFor(() -> serverB.numConnections() == 0 && closed.get() == 2);
        assertEquals(0, serverA.numConnections());
    }

    @Test
    public void aStreamReachesTheRegisteredProtocolAndIsAnswered() throws Exception {
        hostB.register(new Responder("/test/echo/1.0.0") {
            @Override
            public void handle(Stream stream, ByteBuffer data) {
                // Prefixes the echo with the caller's peer id, which shows the responder sees the
                // remote peer.
                byte[] answer = MessageCodec.concat(stream.getConnection().getPeerId().asString().getBytes(), data.array());
                stream.write(Exchange.frame(answer));
                stream.halfClose();
            }
        });
        Connection connection = connect(serverA, hostA, serverB);
        byte[] message = new byte[100000];
        new Random(1).nextBytes(message);

        byte[] answer = Exchange.request(connection, "/test/echo/1.0.0", Exchange.frame(message)).get(10, TimeUnit.SECONDS);
        assertArrayEquals(MessageCodec.concat(serverA.getPeerId().asString().getBytes(), message), answer);

        ExecutionException unknown = assertThrows(ExecutionException.class, () -> Exchange.request(
                connection, "/test/unknown/1.0.0", Exchange.frame(message)).get(10, TimeUnit.SECONDS));
        // B answers na for a protocol it lacks, and the request fails with that message.
        assertEquals("Token na not supported", unknown.getCause().getMessage());
    }

    @Test
    public void framesArriveWholeWhateverTheReadsAre() throws Exception {
        Connection connection = connect(serverA, hostA, serverB);
        List<String> received = new ArrayList<>();
        StreamHandler recorder = new StreamHandler() {
            public void negotiate(Stream stream, String protocolId) {
                received.add(protocolId);
            }

            public void onError(Stream stream, Throwable throwable) {
                received.add("error " + throwable.getMessage());
            }

            public void onData(Stream stream, ByteBuffer data) {
                received.add(new String(data.array()));
            }

            public void onFinished() {
                received.add("finished");
            }
        };
        // A real stream serves as the event context; bytes are fed to dispatchers by hand, not
        // read from the socket.
        TcpStream stream = (TcpStream) connection.newStream(recorder).get();
        byte[] bytes = MessageCodec.concat(MessageCodec.encodeLines("/multistream/1.0.0"),
                Exchange.frame("a message of some length".getBytes()));
        StreamDispatcher whole = new StreamDispatcher(recorder);
        whole.accept(new Event(stream, ByteBuffer.wrap(bytes), false, false));
        StreamDispatcher split = new StreamDispatcher(recorder);
        // The header line takes 20 bytes (one length byte plus 19), so the cut at 7 falls inside
        // it and the cut at 25 falls inside the frame. The handler must still see the same two
        // items as for the whole buffer.
        for (int[] piece : new int[][]{{0, 7}, {7, 25}, {25, bytes.length}}) {
            split.accept(new Event(stream, ByteBuffer.wrap(bytes, piece[0], piece[1] - piece[0]), false, false));
        }
        assertEquals(List.of("/multistream/1.0.0", "a message of some length",
                "/multistream/1.0.0", "a message of some length"), received);

        TcpStream oversized = (TcpStream) connection.newStream(recorder).get();
        ByteBuffer length = ByteBuffer.allocate(5);
        // A length of MAX_FRAME_SIZE + 1 alone, with no payload, is enough for the dispatcher to
        // close the stream.
        MessageCodec.writeVarint(length, TransportFramer.MAX_FRAME_SIZE + 1);
        new StreamDispatcher(recorder).accept(new Event(oversized, length.flip(), false, false));
        assertTrue(oversized.isClosed());

        received.clear();
        TcpStream decoding = (TcpStream) connection.newStream(recorder).get();
        // A proxy Decoder stored under ProtocolSession.STREAM returns two pieces for any call. The
        // handler therefore gets "one" and "two" in place of the raw frame, then onFinished,
        // because fin is true.
        decoding.setAttribute(ProtocolSession.STREAM, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Decoder.class}, (proxy, method, args) -> List.of(ByteBuffer.wrap("one".getBytes()), ByteBuffer.wrap("two".getBytes()))));
        new StreamDispatcher(recorder).accept(new Event(decoding, ByteBuffer.wrap(Exchange.frame("one two".getBytes())), false, true));
        assertEquals(List.of("one", "two", "finished"), received);

        // An ExceptionStreamHandler closes the stream when it receives a protocol line.
        new StreamDispatcher(new ExceptionStreamHandler()).accept(
                new Event(stream, ByteBuffer.wrap(MessageCodec.encodeLines("/ipfs/brinevik/1.2.0")), false, false));
        assertTrue(stream.isClosed());
    }
}
