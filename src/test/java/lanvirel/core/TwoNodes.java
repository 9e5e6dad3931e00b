/*
 * A base class for tests that need two live nodes. Before each test it builds two servers, each
 * with a TcpHost. connect dials one server's loopback port from another, and waitFor polls a
 * condition. After each test, every connection on both servers is closed.
 */
package lanvirel.core;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import brinevik.PeerAddress;
import model.Response;
import network.Settings;
import server.Server;

/**
 * Two nodes of this program, each a server and its host, for tests that run between them on
 * loopback.
 */
public abstract class TwoNodes {
    protected Server serverA;
    protected Server serverB;
    protected TcpHost hostA;
    protected TcpHost hostB;

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, then asserts once more, so a timeout fails the
        // test instead of passing silently.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static Connection connect(Server server, Host host, Server to) throws Exception {
        Response address = new Response(new InetSocketAddress(InetAddress.getLoopbackAddress(), to.getPort()));
        // Read before dialling, so the wait below can tell when the new connection has been
        // registered.
        int known = to.numConnections();
        // Waits up to 10 seconds for the dialling side's connection.
        Connection connection = new Settings(server).connect(host, PeerAddress.of(address),
                ResourceLimits.createDefault(), true).get(10, TimeUnit.SECONDS);
        // the accepting side registers its end on its own thread
        waitFor(() -> to.numConnections() > known);
        return connection;
    }

    @Before
    public void setUpNodes() throws Exception {
        serverA = new Server();
        serverB = new Server();
        hostA = new TcpHost(serverA);
        hostB = new TcpHost(serverB);
    }

    @After
    public void closeConnections() {
        serverA.getConnections().forEach(Connection::close);
        serverB.getConnections().forEach(Connection::close);
    }
}
