/*
 * A single process-wide listener for network service discovery. Start and stop failures, start and
 * stop events, and lost services are only logged. Each found service goes to a consumer that can
 * be replaced. Callers set the consumer with setConsumer before discovery begins, because services
 * found earlier go to the no-op default and are dropped.
 */
package threads.server.services;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.function.Consumer;

import logging.Log;

/**
 * The listener of NSD discovery; each found service goes to the consumer.
 */
public class DiscoveryService implements NsdManager.DiscoveryListener {
    private static final String TAG = DiscoveryService.class.getSimpleName();
    private static final DiscoveryService INSTANCE = new DiscoveryService();
    /**
     * Volatile, so a consumer set on one thread is seen by callbacks that arrive on another.
     */
    private volatile Consumer<NsdServiceInfo> consumer = info -> {};

    public static DiscoveryService getInstance() {
        return INSTANCE;
    }

    public void setConsumer(Consumer<NsdServiceInfo> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Log.warning(TAG, "discovery failed " + errorCode);
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Log.warning(TAG, "stop discovery failed " + errorCode);
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
        Log.info(TAG, "discovery started " + serviceType);
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        Log.info(TAG, "discovery stopped " + serviceType);
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
        consumer.accept(serviceInfo);
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        Log.info(TAG, "lost " + serviceInfo.getServiceName());
    }
}
