/*
 * Makes relay reservations for the node with the server's known peers, logs each one, and then
 * schedules itself again on the service's executor. The loop ends when a run throws, because the
 * reschedule step is then skipped.
 */
package threads.server.services;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.Reservation;

import logging.Log;

class AutonatTask extends TimerTask {
    final AutonatCallback callback;

    AutonatTask(AutonatCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            for (Reservation reservation : callback.server.reserve(
                    callback.node.getHost(), callback.server.getPeers(), 30)) {
                Log.info(DaemonService.getTag(), reservation.toString());
            }
            // A refresh interval of zero falls back to 10; for example an interval of 0 makes the
            // next run 10 minutes later, and an interval of 5 makes it 5 minutes later.
            long delay = callback.server.getRefreshInterval();
            if (delay == 0L) {
                delay = 10;
            }
            // Once the executor is shut down this call is rejected; the exception is caught below
            // and logged, which ends the chain.
            callback.service.getExecutor().schedule(this, delay, TimeUnit.MINUTES);
        } catch (Throwable e) {
            Log.error(DaemonService.getTag(), e);
        }
    }
}
