/*
 * A manual run harness rather than an assertion test. After starting the activity and service, it
 * can add a page and inject a peer as if NSD found and resolved it. It then loops until the time
 * runs out or the daemon stops. Each pass prints the notification when it changes and, once per
 * connected peer, that peer's stored page content.
 */
package threads.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

import app.stream.BlockInputStream;
import app.stream.BlockOps;
import app.stream.BlockStream;
import app.stream.ProgressInputStream;
import app.stream.TimeoutCancellation;
import lanvirel.core.Connection;
import node.Node;
import page.Page;
import server.Server;
import threads.server.services.DaemonService;

/**
 * Starts the app as Android would, under Robolectric: builds MainActivity, starts DaemonService
 * from the intent the activity sent, reports the default network, keeps the main looper turning
 * and prints what the notification shows. With -Dpeer=HOST:PORT it does NSD's part: that peer is
 * found as a _p2p._udp service and resolved to that address. With -Dpage=TEXT this node's page is
 * TEXT, added as content. -Dseconds=N says how long it runs (60). Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        // A null stream turns off Robolectric's log echo, so only this harness's lines are
        // printed.
        ShadowLog.stream = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application application = activity.getApplication();
        // The activity only asks for the service to start. Robolectric records the intent without
        // running the service, so the service is built here from that intent.
        Intent intent = shadowOf(application).getNextStartedService();
        DaemonService service = Robolectric.buildService(DaemonService.class, intent)
                .create().startCommand(0, 1).get();
        Server server = Server.getInstance(application);
        Node node = Node.getInstance(application);
        System.out.println("peer id " + server.getPeerId().asString() + " listening on port " + server.getPort());

        String text = System.getProperty("page");
        if (text != null && !text.isEmpty()) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            model.Request cid = BlockOps.addStream(node.getHost(),
                    new ProgressInputStream(new ByteArrayInputStream(bytes), bytes.length));
            // The page is inserted with sequence 1 on a worker thread, and the insert is awaited
            // before going on.
            Executors.newSingleThreadExecutor().submit(() -> node.getDatabase().pageDao().insertPage(
                    new Page(server.getPeerId().asString(), cid, 1))).get();
            System.out.println("page set to " + cid.toText());
        }

        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        // Marks the default network active, so code that checks connectivity sees a network.
        shadowOf(connectivity).setDefaultNetworkActive(true);

        String peer = System.getProperty("peer");
        if (peer != null && !peer.isEmpty()) {
            NsdManager nsd = (NsdManager) application.getSystemService(Context.NSD_SERVICE);
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(peer);
            info.setServiceType("_p2p._udp");
            // Idling first runs the queued work, so discovery listeners are registered before the
            // found callback is sent.
            shadowOf(Looper.getMainLooper()).idle();
            for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners("_p2p._udp")) {
                listener.onServiceFound(info);
            }
            // Splits at the last colon, so a host that contains colons keeps them; "::1:4001"
            // gives host ::1 and port 4001.
            int colon = peer.lastIndexOf(':');
            info.setHost(InetAddress.getByName(peer.substring(0, colon)));
            info.setPort(Integer.parseInt(peer.substring(colon + 1)));
            // Runs after the found callback, so a resolve requested there has a listener to answer
            // it.
            for (NsdManager.ResolveListener listener : shadowOf(nsd).getResolveListeners(info)) {
                listener.onServiceResolved(info);
            }
        }

        // 60 seconds by default; a value that is not a number throws NumberFormatException.
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "60"));
        String shown = "";
        Set<String> pages = new HashSet<>();
        while (System.currentTimeMillis() < end && DaemonService.running.get()) {
            // Idling the main looper on each pass runs posted work, such as notification updates.
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            if (notification != null) {
                String now = notification.extras.getString(Notification.EXTRA_TITLE) + " | "
                        + notification.extras.getString(Notification.EXTRA_TEXT) + " | "
                        + notification.extras.getString(Notification.EXTRA_BIG_TEXT);
                // Prints only on change, so each distinct notification text appears once.
                if (!now.equals(shown)) {
                    shown = now;
                    System.out.println("notification: " + now);
                }
            }
            for (Connection connection : server.getConnections()) {
                String id = connection.getPeerId().asString();
                // Each lookup uses a new single-thread executor and waits for its result.
                Page page = Executors.newSingleThreadExecutor().submit(
                        () -> node.getDatabase().pageDao().getPage(id)).get();
                // pages.add returns false for a peer already printed, so each peer's page is read
                // only once.
                if (page != null && page.getContent() != null && pages.add(id)) {
                    // Reading may fetch the blocks from the peer and is bounded by a
                    // TimeoutCancellation of 30.
                    BlockInputStream content = new BlockInputStream(BlockStream.open(
                            new TimeoutCancellation(null, 30), node.getHost(), page.getContent()));
                    System.out.println("page of " + id + ": " + page.getContent().toText()
                            + " sequence " + page.getSequence() + ": "
                            + new String(content.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            // A quarter-second pause between passes.
            Thread.sleep(250);
        }
        System.out.println("stopped");
    }
}
