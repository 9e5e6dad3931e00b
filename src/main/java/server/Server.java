/*
 * Owns this node's identity and listening side: an Ed25519 key pair and the peer id derived from
 * it, a server socket on a free port, and the live connections and the peers they came from.
 * listen installs the dial-back and hop responders on a host and starts a daemon thread that hands
 * each accepted socket to Settings, which registers the connection through addConnection and later
 * removes it. The outgoing side asks peers to dial back or to reserve slots, and builds and sends
 * page messages. Connect, close and reachability callbacks start as no-ops and may be swapped at
 * any time.
 */
package server;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import brinevik.PeerAddress;

import lanvirel.core.Connection;
import lanvirel.core.Exchange;
import lanvirel.core.Host;
import lanvirel.core.KeyPairBytes;
import lanvirel.core.NatInfo;
import lanvirel.core.PeerInfo;
import lanvirel.core.ResourceLimits;
import lanvirel.core.ResourceScope;
import lanvirel.core.Responder;
import lanvirel.core.Stream;

import logging.Log;

import model.Addresses;
import model.Packet;
import model.Request;
import model.Response;

import net.Reservation;

import network.Settings;

/**
 * The listening side of this node: its keys and peer id, a TCP server socket on a free port, the
 * live connections and the peers they came from, and autonat, reservations and the page push.
 */
public class Server {
    public static final String PAGE = "/lanvirel/page/1.0.0";
    public static final String AUTONAT = "/lanvirel/autonat/1.0.0";
    public static final String HOP = "/lanvirel/circuit/relay/0.2.0/hop";
    private static final String TAG = Server.class.getSimpleName();
    /**
     * Length of a slot this node grants on the hop protocol, added to the current time.
     */
    private static final long RESERVATION_MILLIS = TimeUnit.HOURS.toMillis(1);
    /**
     * Milliseconds allowed for the dial-back connect in the autonat responder.
     */
    private static final int DIAL_BACK_TIMEOUT = 5000;
    private static volatile Server INSTANCE;

    private final KeyPairBytes keys;
    private final Packet peerId;
    private final ServerSocket serverSocket;
    /**
     * Copy-on-write so the list can be read and copied while handshake threads add connections and
     * close callbacks remove them.
     */
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    /**
     * Observed addresses only grow: addConnection adds them and nothing in this class removes one,
     * so a closed peer stays listed.
     */
    private final Set<Response> peers = ConcurrentHashMap.newKeySet();
    private final Map<Response, Reservation> reservations = new ConcurrentHashMap<>();
    /**
     * Expiry time per peer id for slots granted by the hop responder.
     */
    private final Map<Packet, Long> slots = new ConcurrentHashMap<>();
    /**
     * Default no-op consumers let the add, remove and update paths call them before any setter
     * runs.
     */
    private volatile Consumer<Connection> connectConsumer = connection -> {};
    private volatile Consumer<Connection> eventConsumer = connection -> {};
    private volatile Consumer<ResourceScope> reachabilityConsumer = scope -> {};
    private volatile Addresses addresses;
    private volatile Host host;

    public Server() throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        keys = new KeyPairBytes(keyPair.getPublic().getEncoded(), keyPair.getPrivate().getEncoded());
        peerId = Packet.fromPublicKey(keys.getPublicKey());
        // Port 0 lets the system pick a free port; the address list is read afterwards so every
        // entry carries that port.
        serverSocket = new ServerSocket(0);
        addresses = readAddresses();
    }

    public static Server getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (Server.class) {
                if (INSTANCE == null) {
                    try {
                        INSTANCE = new Server();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Accepts connections for the host, and serves the dial-back and hop protocols on it.
     */
    public void listen(Host host) {
        this.host = host;
        host.getProtocols().put(AUTONAT, new Responder(AUTONAT) {
            @Override
            public void handle(Stream stream, ByteBuffer data) {
                InetAddress address = stream.getConnection().getRemoteAddress().getAddress();
                // The request body is the caller's listening port as a 4-byte int, as autonat
                // writes it; the dial goes to that port on the IP the connection came from.
                int port = ByteBuffer.wrap(data.array()).getInt();
                // The reply is 1 when the TCP connect succeeds within the timeout and 0 on any
                // IOException; the test socket is closed right away by try-with-resources.
                byte reached = 1;
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(address, port), DIAL_BACK_TIMEOUT);
                } catch (IOException e) {
                    reached = 0;
                }
                stream.write(Exchange.frame(new byte[]{reached}));
                stream.halfClose();
            }
        });
        host.getProtocols().put(HOP, new Responder(HOP) {
            @Override
            public void handle(Stream stream, ByteBuffer data) {
                // The slot ends one hour from now; it is recorded under the asking peer's id,
                // replacing an older expiry, and the same value is sent back as an 8-byte long.
                long expire = System.currentTimeMillis() + RESERVATION_MILLIS;
                slots.put(stream.getConnection().getPeerId(), expire);
                stream.write(Exchange.frame(ByteBuffer.allocate(Long.BYTES).putLong(expire).array()));
                stream.halfClose();
            }
        });
        Settings settings = new Settings(this);
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    // Each accepted socket is handshaken on its own thread so a slow peer cannot
                    // hold up the accept loop; a failed handshake closes the socket.
                    new Thread(() -> {
                        try {
                            settings.accept(host, socket);
                        } catch (Throwable throwable) {
                            Log.debug(TAG, "no connection " + throwable.getMessage());
                            try {
                                socket.close();
                            } catch (IOException ignore) {
                                // closed either way
                            }
                        }
                    }).start();
                } catch (IOException e) {
                    Log.error(TAG, e);
                }
            }
        }, TAG);
        // Daemon so the acceptor does not keep the process alive; the loop ends once the server
        // socket is closed.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public KeyPairBytes getKeys() {
        return keys;
    }

    public Packet getPeerId() {
        return peerId;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void addConnection(Connection connection) {
        connections.add(connection);
        peers.add(connection.getObservedAddress());
        // The connect callback runs on the handshake thread, before the connection is started.
        connectConsumer.accept(connection);
    }

    public void removeConnection(Connection connection) {
        // Only a connection still in the list fires the event, so removing the same one twice
        // notifies once.
        if (connections.remove(connection)) {
            eventConsumer.accept(connection);
        }
    }

    public List<Connection> getConnections() {
        // A snapshot copy; later adds and removes do not show in it.
        return new ArrayList<>(connections);
    }

    public int numConnections() {
        return connections.size();
    }

    /**
     * The addresses of every peer this node was connected with.
     */
    public Set<Response> getPeers() {
        // This is the live set itself, not a copy, so callers see later additions.
        return peers;
    }

    public void setConnectConsumer(Consumer<Connection> consumer) {
        connectConsumer = consumer;
    }

    public void setEventConsumer(Consumer<Connection> consumer) {
        eventConsumer = consumer;
    }

    public void setReachabilityConsumer(Consumer<ResourceScope> consumer) {
        reachabilityConsumer = consumer;
    }

    public PeerInfo getIdentity() {
        // Before listen sets the host, the identity lists no protocols.
        List<String> protocols = host == null ? Collections.emptyList()
                : new ArrayList<>(host.getProtocolNames());
        return new PeerInfo(peerId, "lanvirel", "1.0", addresses, protocols, null);
    }

    private Addresses readAddresses() throws IOException {
        Addresses result = new Addresses();
        // Every address of every interface that is up is taken, loopback and link-local included,
        // each paired with the listening port.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (networkInterface.isUp()) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    result.add(new Response(new InetSocketAddress(address, getPort())));
                }
            }
        }
        return result;
    }

    /**
     * Reads this node's addresses again and reports the reachability they give: none without an
     * address, global with one that is not local, else local.
     */
    public void updateNetwork() throws IOException {
        addresses = readAddresses();
        // Example: only a loopback and a site-local address give LOCAL; adding one address that is
        // neither turns it to GLOBAL; no addresses at all give NONE.
        ResourceScope scope = addresses.isEmpty() ? ResourceScope.NONE : ResourceScope.LOCAL;
        for (Response address : addresses) {
            if (!Response.isLocalAddress(address.getSocketAddress().getAddress())) {
                scope = ResourceScope.GLOBAL;
            }
        }
        reachabilityConsumer.accept(scope);
    }

    /**
     * Asks the connected peers, within the timeout in seconds, to dial this node back at its
     * port; natted when none could.
     */
    public NatInfo autonat(Host host, int timeout) {
        // One deadline covers all peers together: each wait gets only the time left, clamped at
        // zero, so later peers get less time or none.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeout);
        byte[] request = Exchange.frame(ByteBuffer.allocate(Integer.BYTES).putInt(getPort()).array());
        boolean reached = false;
        for (Connection connection : host.getConnections()) {
            try {
                byte[] answer = Exchange.request(connection, AUTONAT, request).get(
                        Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                // The first peer that answers 1 settles it and ends the loop; errors and timeouts
                // are logged and the next peer is tried. With no connections at all the result is
                // natted.
                if (answer != null && answer[0] == 1) {
                    reached = true;
                    break;
                }
            } catch (Throwable throwable) {
                Log.error(TAG, throwable);
            }
        }
        boolean natted = !reached;
        return new NatInfo() {
            @Override
            public boolean isNatted() {
                return natted;
            }

            @Override
            public String toString() {
                return "NatInfo{natted=" + natted + "}";
            }
        };
    }

    /**
     * Asks each peer for a slot on its hop protocol, within the timeout in seconds each; a peer
     * that does not serve it is left out.
     */
    public List<Reservation> reserve(Host host, Set<Response> peers, int timeout) {
        List<Reservation> result = new ArrayList<>();
        for (Response peer : peers) {
            try {
                Connection connection = null;
                // The last connection whose observed address equals the peer is used; without one
                // a new connection is dialed, waiting up to the timeout.
                for (Connection known : host.getConnections()) {
                    if (known.getObservedAddress().equals(peer)) {
                        connection = known;
                    }
                }
                if (connection == null) {
                    connection = new Settings(this).connect(host, PeerAddress.of(peer),
                            ResourceLimits.createDefault(), true).get(timeout, TimeUnit.SECONDS);
                }
                // The timeout applies again to the hop request, so one peer can take up to twice
                // the timeout.
                byte[] answer = Exchange.request(connection, HOP, Exchange.frame(new byte[]{1}))
                        .get(timeout, TimeUnit.SECONDS);
                // The first eight bytes of the answer are read as the expiry; the new reservation
                // replaces any older one held for that peer.
                Reservation reservation = new Reservation(peer, ByteBuffer.wrap(answer).getLong());
                reservations.put(peer, reservation);
                result.add(reservation);
            } catch (Throwable throwable) {
                Log.error(TAG, throwable);
            }
        }
        return result;
    }

    /**
     * Minutes until the earliest reservation expires and is renewed; 0 when there is none.
     */
    public long getRefreshInterval() {
        long now = System.currentTimeMillis();
        long interval = 0;
        for (Reservation reservation : reservations.values()) {
            // Minutes are truncated; example: expiries 90 seconds and 30 minutes away give 1 and
            // 30, so the result is 1.
            long minutes = Math.max(0, TimeUnit.MILLISECONDS.toMinutes(reservation.getExpire() - now));
            interval = interval == 0 ? minutes : Math.min(interval, minutes);
        }
        return interval;
    }

    public byte[] encode(Request request) {
        return request.toBytes();
    }

    /**
     * A page message: the sequence, then the encoded content id.
     */
    public byte[] createMessage(long sequence, byte[] content) {
        // The layout is an 8-byte big-endian sequence, then the content bytes, the order the page
        // responder in Node reads back, all wrapped by Exchange.frame.
        return Exchange.frame(ByteBuffer.allocate(Long.BYTES + content.length)
                .putLong(sequence).put(content).array());
    }

    public void send(Connection connection, byte[] message) {
        // The returned future is dropped, so sending neither waits for nor reports the peer's
        // handling.
        Exchange.request(connection, PAGE, message);
    }
}
