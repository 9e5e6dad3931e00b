/*
 * Per-stream state over a TcpConnection. Writes and FIN frames go through the connection's send
 * with this stream's id, and incoming bytes reach the handler through a StreamDispatcher. The read
 * and write halves close independently, and the stream leaves the connection's table only once
 * both are closed.
 */
package lanvirel.core;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import app.stream.StreamDispatcher;

import mux.Context;

import protocol.ProtocolSession;

/**
 * One stream of a TcpConnection; its incoming bytes go to its dispatcher.
 */
final class TcpStream implements Stream, Context {
    private final TcpConnection connection;
    private final int id;
    private final StreamDispatcher dispatcher;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    /**
     * Volatile because the two halves may be closed from different threads, such as the reader
     * thread and a handler's thread.
     */
    private volatile boolean readClosed = false;
    private volatile boolean writeClosed = false;

    TcpStream(TcpConnection connection, int id, StreamHandler handler) {
        this.connection = connection;
        this.id = id;
        this.dispatcher = new StreamDispatcher(handler);
        // The stream stores itself under ProtocolSession.STREAM, so code that holds only the
        // context can reach it.
        attributes.put(ProtocolSession.STREAM, this);
    }

    StreamDispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    @Override
    public Object get(String key) {
        return attributes.get(key);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public CompletableFuture<Stream> write(byte[] bytes) {
        try {
            connection.send(id, TcpConnection.DATA, bytes);
            return CompletableFuture.completedFuture(this);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public void close() {
        closeRead();
        closeWrite();
    }

    @Override
    public CompletableFuture<Stream> halfClose() {
        closeWrite();
        return CompletableFuture.completedFuture(this);
    }

    @Override
    public boolean isClosed() {
        return readClosed && writeClosed;
    }

    @Override
    public void closeRead() {
        readClosed = true;
        if (writeClosed) {
            connection.remove(id);
        }
    }

    @Override
    public void closeWrite() {
        // Only the first close of the write half sends the empty FIN frame; later calls just check
        // whether the stream can be removed.
        if (!writeClosed) {
            writeClosed = true;
            try {
                connection.send(id, TcpConnection.FIN, new byte[0]);
            } catch (IOException ignore) {
                // the connection is gone, and the stream with it
            }
        }
        if (readClosed) {
            connection.remove(id);
        }
    }
}
