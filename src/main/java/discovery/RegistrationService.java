/*
 * A single shared NSD registration listener that only logs: failures at warning level with NSD's
 * error code, and completed registration or unregistration at info level with the service name.
 */
package discovery;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import logging.Log;

/**
 * The listener of this node's NSD registration; it logs what NSD reports.
 */
public class RegistrationService implements NsdManager.RegistrationListener {
    private static final String TAG = RegistrationService.class.getSimpleName();
    /**
     * One eager instance, so registering and later unregistering can pass the same listener
     * object, as NsdManager requires.
     */
    private static final RegistrationService INSTANCE = new RegistrationService();

    public static RegistrationService getInstance() {
        return INSTANCE;
    }

    @Override
    public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Log.warning(TAG, "registration failed " + errorCode);
    }

    @Override
    public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Log.warning(TAG, "unregistration failed " + errorCode);
    }

    @Override
    public void onServiceRegistered(NsdServiceInfo serviceInfo) {
        Log.info(TAG, "registered " + serviceInfo.getServiceName());
    }

    @Override
    public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
        Log.info(TAG, "unregistered " + serviceInfo.getServiceName());
    }
}
