/*
 * Reacts to changes of the default network. When a network becomes available it refreshes the
 * server's network state, runs an autonat probe and, if the node is behind NAT, schedules an
 * `AutonatTask` on the service's executor. When the network is lost it refreshes the server again
 * and stops that executor. `AutonatTask` reads the three package-private fields, so they form the
 * shared context between the two classes.
 */
package threads.server.services;

import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import lanvirel.core.NatInfo;

import node.Node;

import logging.Log;
import server.Server;

import model.Response;

class AutonatCallback extends ConnectivityManager.NetworkCallback {

    final DaemonService service;
    final Server server;
    final Node node;

    AutonatCallback(DaemonService service, Server server, Node node) {
        this.service = service;
        this.server = server;
        this.node = node;
    }

    @Override
    public void onAvailable(@NonNull Network network) {
        try {
            // The network state is refreshed before probing so that autonat sees the interfaces of
            // the new network.
            server.updateNetwork();

            NatInfo natInfo = server.autonat(node.getHost(), 30);
            Log.info(DaemonService.getTag(), "Success Autonat : " + natInfo);
            // The reservation task is scheduled only when the result is natted, so that peers
            // keep a slot for a node they cannot dial directly.
            if (natInfo.isNatted()) {

                // The shutdown check avoids scheduling after `onLost` or `onDestroy`; the catch
                // still covers a shutdown that happens between the check and the call.
                if (!service.getExecutor().isShutdown()) {
                    try {
                        // Zero delay runs the first reservation right away; the task then
                        // reschedules itself.
                        service.getExecutor().schedule(new AutonatTask(this), 0, TimeUnit.SECONDS);
                    } catch (RejectedExecutionException rejectedExecutionException) {
                        Log.info(DaemonService.getTag(), rejectedExecutionException.getMessage());
                    }
                }
            }
            for (Response response : server.getIdentity().getAddresses()) {
                Log.info(DaemonService.getTag(), response.toString());
            }
        } catch (Throwable e) {
            Log.error(DaemonService.getTag(), e);
        }
    }

    @Override
    public void onLost(@NonNull Network network) {
        try {
            server.updateNetwork();
            // `shutdownNow` drops the pending reservation refresh and interrupts any reservation
            // in progress.
            service.getExecutor().shutdownNow();
        } catch (Throwable e) {
            Log.error(DaemonService.getTag(), e);
        }
    }
}
