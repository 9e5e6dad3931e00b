/*
 * Runs the node's server as a foreground service with a live notification. `start` sends an intent
 * with `refresh` set to true, and `onStartCommand` then posts the notification through
 * `startForeground`. The cancel action in that notification sends `refresh` as false, which stops
 * the service. `onCreate` hooks server callbacks that refresh the notification, push the current
 * page to peers that connect from local addresses, and record reachability in the static
 * `reachability` field. It also registers the default-network callback and an NSD service that
 * advertises the node and connects to other nodes it finds. `onDestroy` undoes these steps in
 * reverse and clears the static `running` flag.
 */
package threads.server.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import discovery.Connector;
import discovery.RegistrationService;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import lanvirel.core.Connection;
import lanvirel.core.Host;
import lanvirel.core.ResourceScope;

import node.Node;

import page.Page;

import logging.Log;
import server.Server;

import threads.server.MainActivity;
import threads.server.R;

import types.Protocol;
import model.Request;
import model.Response;

public class DaemonService extends Service {
    private static final String TAG = DaemonService.class.getSimpleName();
    /**
     * Set true only after `onCreate` finishes its setup without throwing, and false in `onDestroy`
     * even if teardown fails.
     */
    public static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Static so the last reported scope survives across notification rebuilds; it is written by
     * `onReachabilityChanged` and read by `showNotification`.
     */
    public static ResourceScope reachability = ResourceScope.UNKNOWN;

    /**
     * Runs the self-rescheduling `AutonatTask` chain; `AutonatCallback` reaches it through
     * `getExecutor`.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * A single thread sends page info to connected peers one at a time, off the server's callback
     * thread.
     */
    private final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Stays null until `registerNsdService` gets the manager; `unregisterNsdService` checks for
     * this.
     */
    private NsdManager nsdManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    ScheduledExecutorService getExecutor() {
        return executor;
    }

    static String getTag() {
        return TAG;
    }

    public static void start(@NonNull Context context) {
        try {

            Intent intent = new Intent(context, DaemonService.class);
            // A `refresh` value of true marks a start request, as opposed to the stop intent built
            // in `showNotification`.
            intent.putExtra("refresh", true);
            // Android requires the service to call `startForeground` shortly after this;
            // `onStartCommand` does so through `showNotification`.
            ContextCompat.startForegroundService(context, intent);

        } catch (Throwable throwable) {
            Log.error(TAG, throwable);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            // A missing or false `refresh` extra comes from the notification's cancel action and
            // stops the service.
            if (intent.getBooleanExtra("refresh", false)) {
                showNotification();
            } else {
                stopDaemon();
            }

        } catch (Throwable throwable) {
            Log.error(TAG, throwable);
        }
        // The system will not recreate the service after killing it; only a new `start` call
        // brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        try {
            Server server = Server.getInstance(getApplicationContext());
            Node node = Node.getInstance(getApplicationContext());

            // The server's callbacks are bound to this service instance, so `onDestroy` must
            // replace them.
            server.setConnectConsumer((connection) -> onPeerConnected(
                    singleExecutor, node, server, connection));
            server.setEventConsumer((connection) -> onPeerEvent(connection));
            server.setReachabilityConsumer((resourceScope) -> onReachabilityChanged(resourceScope));

            registerNetworkCallback();
            registerNsdService();
            running.set(true);

        } catch (Throwable e) {
            Log.error(TAG, e);
            // If the server setup fails, the service stops itself instead of running without
            // callbacks.
            stopDaemon();
        }

    }


    private void showNotification() {
        try {
            Server server = Server.getInstance(getApplicationContext());
            int port = server.getPort();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    getApplicationContext(), "DAEMON_CHANNEL_ID");

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // The current time truncated to an int gives each build a new request code;
            // `FLAG_UPDATE_CURRENT` refreshes extras of a matching intent.
            int requestID = (int) System.currentTimeMillis();
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(), requestID, intent, flags);

            Intent stopIntent = new Intent(getApplicationContext(), DaemonService.class);
            stopIntent.putExtra("refresh", false);
            // Tapping the cancel action delivers `refresh` false to `onStartCommand`, which calls
            // `stopDaemon`.
            PendingIntent stopPendingIntent = PendingIntent.getService(
                    getApplicationContext(), (int) System.currentTimeMillis(),
                    stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String cancel = getApplicationContext().getString(android.R.string.cancel);
            NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                    R.drawable.pause, cancel, stopPendingIntent).build();


            builder.setSmallIcon(R.drawable.access_point_network);

            int connections = server.numConnections();
            // The accent color is applied only while at least one connection is open.
            if (connections > 0) {
                builder.setColor(Color.parseColor("#006972"));
            }

            // The title is the connections label followed by the count, for example the label then
            // "3".
            builder.setContentTitle(getApplicationContext().getString(R.string.server_connections) + " " + connections);
            builder.addAction(action);
            // Notifications rebuilt under the same id update silently instead of alerting on every
            // peer event.
            builder.setOnlyAlertOnce(true);
            String text = "";
            // Each known scope picks its own text; any other value leaves the expanded text empty.
            if (DaemonService.reachability == ResourceScope.UNKNOWN) {
                text = getString(R.string.service_reachable_unknown);
            } else if (DaemonService.reachability == ResourceScope.LOCAL) {
                text = getString(R.string.service_local_reachable);
            } else if (DaemonService.reachability == ResourceScope.NONE) {
                text = getString(R.string.service_not_reachable);
            } else if (DaemonService.reachability == ResourceScope.GLOBAL) {
                text = getString(R.string.service_reachable);
            }


            builder.setContentText(getString(R.string.service_is_running, String.valueOf(port)));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            builder.setContentIntent(pendingIntent);
            builder.setGroup("DAEMON_GROUP_ID");
            builder.setCategory(Notification.CATEGORY_SERVICE);

            // The id is fixed at the tag's hash, so every call replaces the same notification
            // instead of adding a new one.
            Notification notification = builder.build();

            // notificationId is a unique int for each notification that you must define
            startForeground(TAG.hashCode(), notification);


        } catch (Throwable e) {
            Log.error(TAG, e);
        }
    }


    private void onPeerEvent(@NonNull Connection connection) {
        showNotification();
    }

    private void onReachabilityChanged(@NonNull ResourceScope resourceScope) {
        // The scope is stored before the rebuild so the new notification shows the new text.
        DaemonService.reachability = resourceScope;
        showNotification();
    }


    private void onPeerConnected(@NonNull ExecutorService singleExecutor,
                                 @NonNull Node node,
                                 @NonNull Server server,
                                 @NonNull Connection connection) {
        try {

            showNotification();

            // Only peers connecting from a local address get the page pushed; other peers only
            // update the notification.
            if (Response.isLocalAddress(connection.getRemoteAddress().getAddress())) {
                // The send is queued on the single-thread executor so slow network writes do not
                // block the server's connect callback.
                singleExecutor.execute(() -> sendPageInfo(node, server, connection));
            }
        } catch (Throwable e) {
            Log.error(TAG, e);
        }
    }

    private static void sendPageInfo(@NonNull Node node,
                                     @NonNull Server server,
                                     @NonNull Connection connection
    ) {
        // With no page there is nothing to send; a page without content makes `requireNonNull`
        // throw, and that is caught and logged.
        Page page = node.getPage();
        if (page != null) {
            try {
                Request request = page.getContent();
                Objects.requireNonNull(request);
                // The message pairs the page's sequence number with the encoded request.
                server.send(connection, server.createMessage(page.getSequence(), server.encode(request)));
            } catch (Throwable e) {
                Log.error(TAG, e);
            }
        }

    }

    private void stopDaemon() {
        try {
            // `stopSelf` runs in `finally` so the service ends even if removing the foreground
            // state throws.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } finally {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // the server outlives this service, so it must not call back into it
            Server server = Server.getInstance(getApplicationContext());
            // Each consumer is replaced with a no-op instead of being cleared, so the server can
            // keep calling them.
            server.setConnectConsumer(connection -> {});
            server.setEventConsumer(connection -> {});
            server.setReachabilityConsumer(resourceScope -> {});
            unregisterNetworkCallback();
            unregisterNsdService();
            // `shutdown` stops new tasks; `shutdownNow` then cancels the delayed reservation
            // refresh and interrupts a running one.
            executor.shutdown();
            executor.shutdownNow();
            // Only `shutdown` is used here, so page sends already queued may still finish.
            singleExecutor.shutdown();
        } catch (Throwable e) {
            Log.error(TAG, e);
        } finally {
            // Cleared in `finally` so the flag drops even when teardown throws.
            running.set(false);
        }
    }


    private void registerNsdService() {
        try {
            Server server = Server.getInstance(getApplicationContext());
            Node node = Node.getInstance(getApplicationContext());

            Host host = node.getHost();
            // The peer id string is used as the NSD service name; `resolveService` compares with
            // it to skip this node's own advertisement.
            String serviceName = server.getPeerId().asString();
            NsdServiceInfo serviceInfo = new NsdServiceInfo();

            try {
                // The DNS address attribute is optional: if it cannot be obtained, the error is
                // logged and the service is registered without it.
                Response response = node.getDnsAddress();
                Objects.requireNonNull(response);
                serviceInfo.setAttribute(Protocol.DNSADDR.getName(), response.toString());
                Log.info(TAG, Protocol.DNSADDR.getName() + "=" + response);
            } catch (Throwable throwable) {
                Log.error(TAG, throwable);
            }

            serviceInfo.setServiceName(serviceName);
            serviceInfo.setServiceType("_p2p._udp"); // Set the service type.
            // Other nodes resolve this port from the advertisement and connect to the server on
            // it.
            serviceInfo.setPort(server.getPort()); // Set the service port.

            // Initialize and register the NSD manager.
            nsdManager = (NsdManager) getSystemService(NSD_SERVICE);
            Objects.requireNonNull(nsdManager);
            // The registration and discovery listeners are singletons, so `unregisterNsdService`
            // can pass the same instances that NSD requires.
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, RegistrationService.getInstance());

            // Discover Peers;
            {
                // Initialize the discovery listeners.
                DiscoveryService discoveryListener = DiscoveryService.getInstance();

                // Set up the discovery listener callbacks.
                discoveryListener.setConsumer((clientInfo) -> resolveService(serviceName, host, clientInfo));
                // Each service found under the same type is handed to `resolveService`, which may
                // then connect to it.
                nsdManager.discoverServices("_p2p._udp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            }

        } catch (Throwable e) {
            Log.error(TAG, e);
        }
    }

    private void resolveService(@NonNull String serviceName, @NonNull Host host, @NonNull NsdServiceInfo clientInfo) {
        // A new resolve listener is made for each found service, and its callbacks capture this
        // node's name and host.
        nsdManager.resolveService(clientInfo, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                Log.warning(TAG, "failed " + info.toString());
            }

            @Override
            public void onServiceResolved(NsdServiceInfo info) {

                try {
                    Log.info(TAG, info.toString());
                    String name = info.getServiceName();
                    // A resolved service whose name matches this node's peer id is skipped, so the
                    // node never connects to itself.
                    if (!Objects.equals(serviceName, name)) {
                        Connector.connect(host, getApplicationContext(), info);
                    }
                } catch (Throwable e) {
                    Log.error(TAG, e);
                }
            }
        });
    }

    private void registerNetworkCallback() {

        try {
            ConnectivityManager cm = (ConnectivityManager) (getApplicationContext().
                    getSystemService(Service.CONNECTIVITY_SERVICE));

            Server server = Server.getInstance(getApplicationContext());
            Node node = Node.getInstance(getApplicationContext());

            // The callback is kept in a field so that `unregisterNetworkCallback` can pass the
            // same instance.
            networkCallback = new AutonatCallback(this, server, node);

            // The callback follows only the system default network, so switching between networks
            // shows up as lost and available events.
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            Log.error(TAG, e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    private void unregisterNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) (getApplicationContext().
                    getSystemService(Service.CONNECTIVITY_SERVICE));
            cm.unregisterNetworkCallback(networkCallback);
        } catch (Throwable e) {
            Log.error(TAG, e);
        }
    }

    private void unregisterNsdService() {
        try {
            // The manager is null when `registerNsdService` failed before getting it, and then
            // there is nothing to unregister.
            if (nsdManager != null) {
                nsdManager.unregisterService(RegistrationService.getInstance());
                nsdManager.stopServiceDiscovery(DiscoveryService.getInstance());
            }
        } catch (Throwable e) {
            Log.error(TAG, e);
        }
    }
}
