/*
 * Turns a TCP socket into a registered connection of the node, either by dialing a peer
 * asynchronously or by taking an accepted socket. Both paths share one handshake that swaps public
 * keys and listening ports, derives the remote peer id from the received key, and hands the
 * connection to the server before starting it.
 */
package network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import brinevik.PeerAddress;

import lanvirel.core.Connection;
import lanvirel.core.Host;
import lanvirel.core.ResourceLimits;
import lanvirel.core.TcpConnection;

import model.Packet;
import model.Response;

import server.Server;

/**
 * Opens connections of the server's node: dials a peer's address, or takes an accepted socket.
 * Both sides first send their public key and listening port.
 */
public class Settings {
    /**
     * Milliseconds allowed for the TCP connect of an outgoing dial.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private final Server server;

    public Settings(Server server) {
        this.server = server;
    }

    public CompletableFuture<Connection> connect(Host host, PeerAddress address,
                                                 ResourceLimits limits, boolean keepAlive) {
        // Runs on the common fork-join pool; a failed connect or handshake closes the socket and
        // completes the future exceptionally with the cause wrapped.
        return CompletableFuture.supplyAsync(() -> {
            Socket socket = new Socket();
            try {
                socket.connect(address.getResponse().getSocketAddress(), CONNECT_TIMEOUT);
                return open(host, socket, true);
            } catch (Throwable throwable) {
                try {
                    socket.close();
                } catch (IOException ignore) {
                    // failed either way
                }
                throw new CompletionException(throwable);
            }
        });
    }

    public Connection accept(Host host, Socket socket) throws Exception {
        return open(host, socket, false);
    }

    private Connection open(Host host, Socket socket, boolean initiator) throws Exception {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        // Each side writes its key length, key and port before reading, so both can send at once
        // without waiting for the other; the flush pushes the buffered bytes out before the
        // blocking reads.
        byte[] publicKey = server.getKeys().getPublicKey();
        out.writeInt(publicKey.length);
        out.write(publicKey);
        out.writeInt(server.getPort());
        out.flush();
        byte[] remoteKey = new byte[in.readInt()];
        in.readFully(remoteKey);
        // The observed address pairs the socket's remote IP with the port the peer announced, so
        // it names where the peer listens rather than its outgoing source port.
        Response observed = new Response(new InetSocketAddress(socket.getInetAddress(), in.readInt()));
        TcpConnection connection = new TcpConnection(socket, in, out, initiator,
                Packet.fromPublicKey(remoteKey), observed, host.getStreamHandler(),
                server::removeConnection);
        // Registering before start means the connection is already listed, and the connect
        // callback has run, when start is called; removeConnection is handed over as the close
        // callback.
        server.addConnection(connection);
        connection.start();
        return connection;
    }
}
