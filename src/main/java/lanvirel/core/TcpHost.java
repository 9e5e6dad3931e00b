/*
 * Wires one node together: an in-memory block store, a table of protocol handlers with a
 * ProtocolSelector for incoming streams, and a BrinevikEngine that fetches blocks and handles
 * brinevik messages. The server supplies connections and peer addresses. Peer and closest-peer
 * lookups just list all of the server's peers, and record operations are unsupported.
 */
package lanvirel.core;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import app.stream.MultistreamHeader;

import brinevik.BrinevikEngine;

import network.Settings;

import proto.Callback;

import server.Server;

/**
 * The node's host: its block store, its protocols and the server's connections, with the block
 * exchange on "/ipfs/brinevik/1.2.0".
 */
public final class TcpHost implements Host {
    public static final String BRINEVIK = "/ipfs/brinevik/1.2.0";

    private final Server server;
    private final PeerBook peerBook = new BlockStore();
    private final Map<String, ProtocolHandler> protocols = new ConcurrentHashMap<>();
    private final StreamHandler streamHandler = new ProtocolSelector(this);
    private final BrinevikEngine engine;

    public TcpHost(Server server) {
        this.server = server;
        this.engine = new BrinevikEngine(new Settings(server), this);
        // Protocols are registered before server.listen, so they are in the table before the
        // server is handed this host.
        register(new MultistreamHeader());
        register(new Responder(BRINEVIK) {
            @Override
            public void handle(Stream stream, ByteBuffer data) throws java.io.IOException,
                    java.security.NoSuchAlgorithmException {
                // Each brinevik data chunk is parsed as one Callback and passed to the engine;
                // after that, this side half-closes its write half.
                receiveMessage(stream.getConnection(), Callback.parseFrom(data.array()));
                stream.halfClose();
            }
        });
        server.listen(this);
    }

    public void register(ProtocolHandler handler) {
        protocols.put(handler.getProtocolId(), handler);
    }

    @Override
    public PeerBook getPeerBook() {
        return peerBook;
    }

    @Override
    public Map<String, ProtocolHandler> getProtocols() {
        return protocols;
    }

    @Override
    public StreamHandler getStreamHandler() {
        return streamHandler;
    }

    @Override
    public List<Connection> getConnections() {
        return server.getConnections();
    }

    @Override
    public boolean disconnect(Connection connection) {
        // Closing counts as immediate success, so this always returns true.
        connection.close();
        return true;
    }

    @Override
    public boolean isListening() {
        // Both checks return true unconditionally; this host keeps no separate start or listening
        // state.
        return true;
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public boolean isConnectedTo(model.Packet target) {
        // Matches by peer id across all of the server's current connections.
        return getConnections().stream().anyMatch(c -> c.getPeerId().equals(target));
    }

    @Override
    public PeerIdentity getBlock(CancelToken cancelToken, model.Request request) {
        return engine.getBlock(cancelToken, request);
    }

    @Override
    public void receiveMessage(Connection connection, Callback message)
            throws java.io.IOException, java.security.NoSuchAlgorithmException {
        engine.receiveMessage(connection, message);
    }

    @Override
    public void close() {
        engine.close();
    }

    @Override
    public void putValue(CancelToken token, Consumer<model.Response> observer, byte[] key, byte[] value) {
        // putValue, findPeerRecord and getValue always throw; nothing here stores or finds
        // records.
        throw new RuntimeException("should not be invoked");
    }

    @Override
    public void findPeerRecord(CancelToken token, Consumer<model.Response> observer, model.Packet peerId) {
        throw new RuntimeException("should not be invoked");
    }

    @Override
    public void getValue(CancelToken token, Consumer<RecordEntry> observer, byte[] key) {
        throw new RuntimeException("should not be invoked");
    }

    /**
     * Every known peer's address, for any key.
     */
    @Override
    public void findClosest(CancelToken token, Consumer<model.Response> observer, model.Request key) {
        findPeer(token, observer, key);
    }

    @Override
    public void findPeer(CancelToken token, Consumer<model.Response> observer, model.Request peerId) {
        // The key is ignored: every peer the server knows is passed to the observer, and
        // cancellation is checked before each one.
        for (model.Response peer : server.getPeers()) {
            if (token.isCancelled()) {
                return;
            }
            observer.accept(peer);
        }
    }
}
