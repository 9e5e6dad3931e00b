/*
 * Connects this host to a peer found by NSD. It builds the peer's address from the resolved host
 * and port and skips the peer when an open connection already observes that address. Otherwise it
 * dials the peer asynchronously through Settings.
 */
package discovery;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;

import java.net.InetSocketAddress;

import brinevik.PeerAddress;

import lanvirel.core.Connection;
import lanvirel.core.Host;
import lanvirel.core.ResourceLimits;

import logging.Log;

import model.Response;

import network.Settings;

import server.Server;

/**
 * Connects to a peer that NSD resolved, unless a connection to its address is open already.
 */
public class Connector {
    private static final String TAG = Connector.class.getSimpleName();

    public static void connect(Host host, Context context, NsdServiceInfo info) {
        Response response = new Response(new InetSocketAddress(info.getHost(), info.getPort()));
        for (Connection connection : host.getConnections()) {
            if (connection.getObservedAddress().equals(response)) {
                return;
            }
        }
        new Settings(Server.getInstance(context)).connect(host, PeerAddress.of(response),
                ResourceLimits.createDefault(), true).whenComplete((connection, throwable) -> {
            // A failed connection is only logged; nothing retries it or reports it to the caller.
            if (throwable != null) {
                Log.error(TAG, throwable);
            }
        });
    }
}
