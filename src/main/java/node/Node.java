/*
 * Wires a TCP host to the server and a Room database of pages, and records the pages that peers
 * push. The page responder reads an 8-byte sequence followed by content id bytes, the layout
 * Server.createMessage writes, and stores them under the sender's peer id, replacing any earlier
 * row for that peer. getPage reads this node's own row by the same key.
 */
package node;

import android.content.Context;

import androidx.room.Room;

import java.nio.ByteBuffer;

import lanvirel.core.Host;
import lanvirel.core.Responder;
import lanvirel.core.Stream;
import lanvirel.core.TcpHost;

import model.Addresses;
import model.Request;
import model.Response;

import page.Page;

import server.Server;

import threads.server.core.pages.PageDatabase;

/**
 * This node: its host and its Page table. A page that a peer pushes is stored as that peer's row.
 */
public class Node {
    /**
     * Volatile so the double-checked lazy init in getInstance publishes a fully built node to
     * other threads.
     */
    private static volatile Node INSTANCE;

    private final Server server;
    private final Host host;
    private final PageDatabase database;

    public Node(Context context, Server server, String databaseName) {
        this.server = server;
        this.database = Room.databaseBuilder(context, PageDatabase.class, databaseName).build();
        TcpHost tcpHost = new TcpHost(server);
        tcpHost.register(new Responder(Server.PAGE) {
            @Override
            public void handle(Stream stream, ByteBuffer data) {
                ByteBuffer message = ByteBuffer.wrap(data.array());
                long sequence = message.getLong();
                byte[] content = new byte[message.remaining()];
                message.get(content);
                // A content id that fails to parse becomes null and is stored as a page without
                // content; the sequence is kept either way.
                database.pageDao().insertPage(new Page(stream.getConnection().getPeerId().asString(),
                        Request.fromBytes(content), sequence));
                stream.halfClose();
            }
        });
        this.host = tcpHost;
    }

    public static Node getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (Node.class) {
                if (INSTANCE == null) {
                    // The application context is used rather than the caller's, since the single
                    // instance outlives any one component.
                    INSTANCE = new Node(context.getApplicationContext(),
                            Server.getInstance(context), "pages");
                }
            }
        }
        return INSTANCE;
    }

    public Host getHost() {
        return host;
    }

    public PageDatabase getDatabase() {
        return database;
    }

    /**
     * This node's own page, null when it has none.
     */
    public Page getPage() {
        return database.pageDao().getPage(server.getPeerId().asString());
    }

    /**
     * This node's first address, null when it has none.
     */
    public Response getDnsAddress() {
        Addresses addresses = server.getIdentity().getAddresses();
        // The first entry follows the order in which the server met its interfaces, so it may be a
        // loopback address.
        return addresses.isEmpty() ? null : addresses.get(0);
    }
}
