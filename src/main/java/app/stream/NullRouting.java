/*
 * Host with no network behind it. It reports no connections and is never listening, started or
 * connected; disconnect returns false, while close and receiveMessage do nothing. Every lookup or
 * store, and also the protocol map and the peer book, throws instead of returning, so code given
 * this host may only use the passive queries. Its stream handler rejects every incoming stream.
 */
package app.stream;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import proto.Callback;

import model.Packet;
import model.Request;
import model.Response;

import lanvirel.core.CancelToken;
import lanvirel.core.Connection;
import lanvirel.core.Host;
import lanvirel.core.PeerBook;
import lanvirel.core.PeerIdentity;
import lanvirel.core.ProtocolHandler;
import lanvirel.core.RecordEntry;
import lanvirel.core.StreamHandler;

public final class NullRouting implements Host {

    public NullRouting() {
    }


    @Override
    public Map<String, ProtocolHandler> getProtocols() {
        throw new RuntimeException("should not be invoked");
    }

    @Override
    public List<Connection> getConnections() {
        // Callers that iterate over connections find nothing to do.
        return Collections.emptyList();
    }

    @Override
    public StreamHandler getStreamHandler() {
        // Returns a new ExceptionStreamHandler on each call, and that handler closes every context
        // it is handed.
        return new ExceptionStreamHandler();
    }

    @Override
    public PeerBook getPeerBook() {
        // Helpers that read blocks from the peer book, such as BlockOps.getChild, fail on this
        // host.
        throw new RuntimeException("should not be invoked");
    }


    @Override
    public void putValue(@Nullable CancelToken token, @Nullable Consumer<Response> responseHandler, @NonNull byte[] key, @NonNull byte[] data) {
        throw new RuntimeException("should not be invoked");
    }

    @Override
    public boolean disconnect(@NonNull Connection conn) {
        // No connection ever belongs to this host, so there is nothing to drop.
        return false;
    }

    @Override
    public void close() {
        // nothing to do here
    }


    @Override
    public void findPeerRecord(@Nullable CancelToken token, @Nullable Consumer<Response> responseHandler, @NonNull Packet peerId) {
        throw new RuntimeException("should not be invoked");
    }


    @Override
    public void getValue(@Nullable CancelToken token, @Nullable Consumer<RecordEntry> entry, @NonNull byte[] key) {
        throw new RuntimeException("should not be invoked");
    }

    @Override
    public boolean isListening() {
        return false;
    }

    @Override
    public void findClosest(@Nullable CancelToken token, @Nullable Consumer<Response> responseHandler, @NonNull Request request) {
        throw new RuntimeException("should not be invoked");
    }

    @Override
    public void receiveMessage(@NonNull Connection connection, @NonNull Callback callback) {
        // nothing to do here
    }

    @Override
    public boolean isStarted() {
        return false;
    }


    @NonNull
    @Override
    public PeerIdentity getBlock(@Nullable CancelToken token, @NonNull Request request) {
        // The checked Exception is thrown without wrapping, unlike the RuntimeException thrown by
        // the other refusing methods.
        throw sneakyThrow(new Exception("should not be invoked"));
    }

    @Override
    public boolean isConnectedTo(@NonNull Packet source) {
        return false;
    }


    @Override
    public void findPeer(@Nullable CancelToken token, @Nullable Consumer<Response> responseHandler, @NonNull Request request) {
        throw new RuntimeException("should not be invoked");
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
