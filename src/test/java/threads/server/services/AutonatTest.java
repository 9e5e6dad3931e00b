/*
 * Robolectric tests of how the daemon service reacts when the default network comes and goes. The
 * main activity is started, and the service is then built and started with the intent that the
 * activity queued. The shared Server singleton is used to connect or drop a peer before the
 * network is toggled through the ConnectivityManager shadow. Results are read from log lines under
 * the service's tag and from its executor, whose queued tasks are counted by shutting it down, so
 * that check has to come last in a test.
 */
package threads.server.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static lanvirel.core.TwoNodes.connect;
import static lanvirel.core.TwoNodes.waitFor;

import android.app.Application;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import lanvirel.core.Connection;
import lanvirel.core.TcpHost;
import server.Server;
import threads.server.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AutonatTest {
    private DaemonService service;
    private Server server;
    private ConnectivityManager connectivity;

    @Before
    public void start() {
        Application application = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The service is started with the intent that MainActivity queued on startup, so it sees
        // the same start the app gives it.
        service = Robolectric.buildService(DaemonService.class,
                shadowOf(application).getNextStartedService()).create().startCommand(0, 1).get();
        server = Server.getInstance(application);
        connectivity = application.getSystemService(ConnectivityManager.class);
    }

    @After
    public void stop() {
        // Server is a singleton shared across tests, so its connections are closed here to let
        // each test count from zero.
        server.getConnections().forEach(Connection::close);
    }

    private boolean logged(String start) {
        return ShadowLog.getLogsForTag(DaemonService.getTag()).stream().anyMatch(item -> item.msg.startsWith(start));
    }

    private int scheduled() throws InterruptedException {
        // The pause lets tasks from the last network change be queued. shutdownNow returns the
        // tasks that never started, so the size is the pending count, and the executor stays shut
        // down afterwards.
        Thread.sleep(300);
        return service.getExecutor().shutdownNow().size();
    }

    @Test
    public void withAPeerAutonatIsNotNattedNoTaskRunsAndLossStopsWork() throws Exception {
        Server peer = new Server();
        connect(peer, new TcpHost(peer), server);
        waitFor(() -> server.numConnections() == 1);

        shadowOf(connectivity).setDefaultNetworkActive(true);
        assertTrue(logged("Success Autonat : NatInfo{natted=false}"));
        assertFalse(service.getExecutor().isShutdown());
        shadowOf(connectivity).setDefaultNetworkActive(false);
        assertTrue(service.getExecutor().isShutdown());
        assertEquals(0, scheduled());
        assertFalse(logged("Reservation{"));
    }

    @Test
    public void nattedItReservesWithTheKnownPeersAgainAndAgain() throws Exception {
        Server peer = new Server();
        connect(peer, new TcpHost(peer), server);
        waitFor(() -> server.numConnections() == 1);
        // Connecting and then closing leaves the server with no live connection once the network
        // comes up. In that state the test expects a natted result and a reservation with a peer.
        server.getConnections().forEach(Connection::close);
        waitFor(() -> server.numConnections() == 0);

        shadowOf(connectivity).setDefaultNetworkActive(true);
        assertTrue(logged("Success Autonat : NatInfo{natted=true}"));
        waitFor(() -> logged("Reservation{peer="));
        assertEquals(59, server.getRefreshInterval());
        // One queued task remains, which is the repeat that the test name refers to.
        assertEquals(1, scheduled());
    }
}
