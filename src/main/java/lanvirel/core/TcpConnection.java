/*
 * Runs the wire side of one socket. A daemon reader thread parses frames and routes each one to
 * its stream, opening a stream with the host's handler when an id is new. send writes frames under
 * the connection's lock, so frames from different streams never interleave. Handlers run on a
 * separate single-thread executor in arrival order. close takes effect only once, whether called
 * from outside or when reading ends, and it tears down the socket, the executor and the stream
 * table before calling onClose.
 */
package lanvirel.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import logging.Log;

import transport.Event;

/**
 * Plain TCP between two nodes, carrying many streams. Each frame on the wire is the stream id
 * (int), a flag (DATA or FIN) and the length-prefixed bytes. The initiator opens odd stream ids,
 * the other side even ones; a DATA frame for an unknown id opens that stream on the receiver,
 * whose bytes go to the host's stream handler.
 */
public final class TcpConnection implements Connection {
    static final byte DATA = 0;
    static final byte FIN = 1;
    private static final String TAG = TcpConnection.class.getSimpleName();

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final boolean initiator;
    private final model.Packet peerId;
    private final model.Response observed;
    private final StreamHandler incoming;
    private final Consumer<Connection> onClose;
    /**
     * Open streams by id. The reader thread, newStream and TcpStream all use this table; a
     * TcpStream removes itself once both of its halves are closed.
     */
    private final Map<Integer, TcpStream> streams = new ConcurrentHashMap<>();
    private final AtomicInteger nextId;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    // events are handed on in order, off the reading thread, so a handler that writes never
    // stops this side from reading
    private final ExecutorService events = Executors.newSingleThreadExecutor();

    public TcpConnection(Socket socket, DataInputStream in, DataOutputStream out, boolean initiator,
                         model.Packet peerId, model.Response observed, StreamHandler incoming,
                         Consumer<Connection> onClose) {
        this.socket = socket;
        this.in = in;
        this.out = out;
        this.initiator = initiator;
        this.peerId = peerId;
        this.observed = observed;
        this.incoming = incoming;
        this.onClose = onClose;
        // getAndAdd(2) keeps each side on its own parity: newStream on the initiator hands out 1,
        // then 3, then 5, and on the other side 2, then 4.
        this.nextId = new AtomicInteger(initiator ? 1 : 2);
    }

    /**
     * Nothing is read from the socket until this is called, and each call starts one more reader
     * thread.
     */
    public void start() {
        Thread reader = new Thread(this::readFrames, TAG);
        reader.setDaemon(true);
        reader.start();
    }

    private void readFrames() {
        try {
            while (!closed.get()) {
                int id = in.readInt();
                byte flag = in.readByte();
                int length = in.readInt();
                // The length is checked before the array is allocated, so a corrupt header cannot
                // force an oversized allocation.
                if (length < 0 || length > TransportFramer.MAX_FRAME_SIZE) {
                    throw new IOException("invalid frame length " + length);
                }
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                TcpStream stream = streams.get(id);
                if (stream == null) {
                    // A FIN for an id with no open stream, such as one already removed here, is
                    // dropped instead of opening a new stream.
                    if (flag != DATA) {
                        continue;
                    }
                    stream = new TcpStream(this, id, incoming);
                    streams.put(id, stream);
                }
                boolean fin = flag == FIN;
                Event event = new Event(stream, ByteBuffer.wrap(bytes), fin, fin);
                TcpStream target = stream;
                events.execute(() -> target.getDispatcher().accept(event));
                // The read half is closed only after the event is queued, so the stream's final
                // data still reaches its dispatcher in order.
                if (fin) {
                    stream.closeRead();
                }
            }
        } catch (Throwable throwable) {
            Log.debug(TAG, "connection ends " + throwable.getMessage());
        } finally {
            close();
        }
    }

    synchronized void send(int id, byte flag, byte[] bytes) throws IOException {
        out.writeInt(id);
        out.writeByte(flag);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    void remove(int id) {
        streams.remove(id);
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) socket.getRemoteSocketAddress();
    }

    @Override
    public model.Packet getPeerId() {
        return peerId;
    }

    @Override
    public OptionalBytes getAttachment() {
        return null;
    }

    @Override
    public void close() {
        // The compare-and-set makes close idempotent, so the reader's finally block and an outside
        // call together still notify onClose only once.
        if (closed.compareAndSet(false, true)) {
            try {
                // Closing the socket also makes a blocked read on the reader thread fail, which
                // ends readFrames.
                socket.close();
            } catch (IOException ignore) {
                // closed either way
            }
            events.shutdown();
            streams.clear();
            onClose.accept(this);
        }
    }

    /**
     * The listening address of the remote peer: its IP address and the port it announced.
     */
    @Override
    public model.Response getObservedAddress() {
        return observed;
    }

    @Override
    public CompletableFuture<Stream> newStream(StreamHandler handler) {
        TcpStream stream = new TcpStream(this, nextId.getAndAdd(2), handler);
        streams.put(stream.getId(), stream);
        return CompletableFuture.completedFuture(stream);
    }

    @Override
    public boolean isInitiator() {
        return initiator;
    }

    /**
     * Connections stay open until closed; there is no idle timeout.
     */
    @Override
    public void setTimeout(int timeout) {
    }
}
