/*
 * Robolectric tests of the daemon service as a whole: its foreground notification, its cancel
 * action and teardown, NSD registration and discovery, and the page records that nodes exchange
 * and store in Room. Each test starts the main activity, which queues the service start. The
 * service is then driven through a ServiceController, so later intents and destroy can be
 * replayed, and it shares the Server and Node singletons with the test. Room work is moved off the
 * test thread with off, and results that arrive asynchronously are polled with waitFor.
 */
package threads.server.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static lanvirel.core.TwoNodes.connect;
import static lanvirel.core.TwoNodes.waitFor;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import androidx.room.Room;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import app.stream.BlockOps;
import app.stream.ProgressInputStream;
import discovery.RegistrationService;
import lanvirel.core.Connection;
import lanvirel.core.ResourceScope;
import lanvirel.core.TcpHost;
import model.Request;
import node.Node;
import page.Page;
import server.Server;
import threads.server.MainActivity;
import threads.server.R;
import threads.server.core.pages.PageDatabase;

@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
    Application application;
    ServiceController<DaemonService> controller;
    DaemonService service;
    Server server;
    Node node;

    /**
     * Runs the callable on a new single-thread executor and blocks until it returns its result; a
     * failure comes back wrapped by get. This is needed because Room rejects queries on the main
     * thread, and Robolectric runs the test there.
     */
    static <T> T off(Callable<T> callable) throws Exception {
        return Executors.newSingleThreadExecutor().submit(callable).get();
    }

    @Before
    public void start() {
        application = RuntimeEnvironment.getApplication();
        // reachability is static and outlives each test, so it is reset before the service starts;
        // this lets the first notification show the unknown state.
        DaemonService.reachability = ResourceScope.UNKNOWN;
        Robolectric.buildActivity(MainActivity.class).setup();
        // The controller is kept so that tests can send further start commands and destroy the
        // service.
        controller = Robolectric.buildService(DaemonService.class,
                shadowOf(application).getNextStartedService()).create().startCommand(0, 1);
        service = controller.get();
        server = Server.getInstance(application);
        node = Node.getInstance(application);
    }

    @After
    public void stop() {
        server.getConnections().forEach(Connection::close);
    }

    Notification notification() {
        // Returns the notification most recently passed to startForeground; its extras hold the
        // title, text and big text that the tests check.
        return shadowOf(service).getLastForegroundNotification();
    }

    String text(String key) {
        return notification().extras.getString(key);
    }

    @Test
    public void theNotificationFollowsPortConnectionsAndReachability() throws Exception {
        assertEquals("Connections 0", text(Notification.EXTRA_TITLE));
        assertEquals("Server is running on port " + server.getPort(), text(Notification.EXTRA_TEXT));
        assertEquals(application.getString(R.string.service_reachable_unknown), text(Notification.EXTRA_BIG_TEXT));

        Server peer = new Server();
        connect(peer, new TcpHost(peer), server);
        // The title is updated asynchronously after the peer connects, so it is polled rather than
        // read once.
        waitFor(() -> "Connections 1".equals(text(Notification.EXTRA_TITLE)));

        // Refreshing the network is expected to move the static reachability off UNKNOWN.
        server.updateNetwork();
        assertNotEquals(ResourceScope.UNKNOWN, DaemonService.reachability);
        // The big text must name the string that matches the new state: GLOBAL maps to
        // service_reachable, LOCAL maps to service_local_reachable, and any other value maps to
        // service_not_reachable.
        int expected = DaemonService.reachability == ResourceScope.GLOBAL ? R.string.service_reachable
                : DaemonService.reachability == ResourceScope.LOCAL ? R.string.service_local_reachable
                : R.string.service_not_reachable;
        assertEquals(application.getString(expected), text(Notification.EXTRA_BIG_TEXT));

        peer.getConnections().forEach(Connection::close);
        waitFor(() -> "Connections 0".equals(text(Notification.EXTRA_TITLE)));
    }

    @Test
    public void theCancelActionStopsTheServiceAndDestroyCleansUp() {
        NsdManager nsd = (NsdManager) application.getSystemService(Context.NSD_SERVICE);
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        assertTrue(DaemonService.running.get());
        // One network callback is registered while the service runs, and teardown has to remove
        // it.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());

        Notification.Action cancel = notification().actions[0];
        // The cancel action's saved intent is replayed as start id 2, which must make the service
        // stop itself.
        controller.withIntent(shadowOf(cancel.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Destroy must clear the running flag, shut down the executor, unregister the network
        // callback, drop the NSD registration and end discovery. The listener list is accepted as
        // either null or empty.
        controller.destroy();
        assertFalse(DaemonService.running.get());
        assertTrue(service.getExecutor().isShutdown());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertNull(shadowOf(nsd).getRegisteredServiceInfo(RegistrationService.getInstance()));
        List<NsdManager.DiscoveryListener> discovering = shadowOf(nsd).getDiscoveryListeners("_p2p._udp");
        assertTrue(discovering == null || discovering.isEmpty());
    }

    @Test
    public void nsdRegistersThisNodeAndConnectsEveryOtherPeer() throws Exception {
        NsdManager nsd = (NsdManager) application.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo registered = shadowOf(nsd).getRegisteredServiceInfo(RegistrationService.getInstance());
        assertEquals(server.getPeerId().asString(), registered.getServiceName());
        assertEquals(server.getPort(), registered.getPort());
        // The dnsaddr attribute holds the node's DNS address as the bytes of its string form.
        assertEquals(node.getDnsAddress().toString(), new String(registered.getAttributes().get("dnsaddr")));

        Server peer = new Server();
        new TcpHost(peer);
        // Both this server and the peer are announced. The server must pass over its own
        // announcement, so exactly one connection results, and it goes to the peer.
        for (Server found : new Server[]{server, peer}) {
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(found.getPeerId().asString());
            info.setServiceType("_p2p._udp");
            // Each announcement goes to the discovery listener first, which must start a resolve.
            // The resolve listener is then looked up for the same info and given the loopback host
            // and port.
            shadowOf(nsd).getDiscoveryListeners("_p2p._udp").get(0).onServiceFound(info);
            info.setHost(InetAddress.getLoopbackAddress());
            info.setPort(found.getPort());
            shadowOf(nsd).getResolveListeners(info).get(0).onServiceResolved(info);
        }
        waitFor(() -> peer.numConnections() == 1 && server.numConnections() == 1);
        assertEquals(peer.getPeerId(), server.getConnections().get(0).getPeerId());
    }

    @Test
    public void thisNodesPageReachesAPeerThatConnectsFromLoopback() throws Exception {
        // Three bytes are stored as a stream through this node's host, and the returned request
        // becomes the content of this node's page at sequence 7.
        Request content = BlockOps.addStream(node.getHost(),
                new ProgressInputStream(new ByteArrayInputStream(new byte[]{1, 2, 3}), 3));
        String self = server.getPeerId().asString();
        off(() -> {
            node.getDatabase().pageDao().insertPage(new Page(self, content, 7));
            return null;
        });

        Server peer = new Server();
        // The second node gets its own database name, so its pages are stored apart from this
        // node's.
        Node other = new Node(application, peer, "other-pages");
        connect(peer, other.getHost(), server);
        // The page arrives asynchronously, so the other node's database is polled; a query that
        // throws counts as not there yet.
        waitFor(() -> {
            try {
                return off(() -> other.getDatabase().pageDao().getPage(self)) != null;
            } catch (Exception e) {
                return false;
            }
        });
        Page page = off(() -> other.getDatabase().pageDao().getPage(self));
        assertEquals(content, page.getContent());
        assertEquals(7, page.getSequence());
    }

    @Test
    public void thePageTableStoresReplacesReadsAndClears() throws Exception {
        // A separate database keeps this check independent of the pages held by the node.
        PageDatabase database = Room.databaseBuilder(application, PageDatabase.class, "table-test").build();
        Request content = BlockOps.getRoot(node.getHost());
        Page read = off(() -> {
            database.pageDao().insertPage(new Page("peer", null, 1));
            // Inserting the same key a second time replaces the row, so the read returns the
            // second content and sequence 2. The first insert also shows that null content is
            // accepted.
            database.pageDao().insertPage(new Page("peer", content, 2));
            return database.pageDao().getPage("peer");
        });
        assertEquals(content, read.getContent());
        assertEquals(2, read.getSequence());
        assertNotNull(off(() -> {
            database.pageDao().insertPage(new Page("other", null, 3));
            return database.pageDao().getPage("other");
        }));
        assertNull(off(() -> {
            // clearAllTables also runs off the main thread, where Room would reject it; after it
            // runs, no row remains.
            database.clearAllTables();
            return database.pageDao().getPage("peer");
        }));
    }
}
