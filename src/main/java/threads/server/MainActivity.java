/*
 * Sets up the app's only entry screen: on creation it registers a low-importance notification
 * channel and then starts the daemon service, in that order.
 */
package threads.server;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;

import threads.server.services.DaemonService;

/**
 * Creates the channel the daemon's notification is posted on and starts the daemon.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created before the daemon starts, so a notification posted on this id
        // right after start already has a channel.
        manager.createNotificationChannel(new NotificationChannel("DAEMON_CHANNEL_ID",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        DaemonService.start(this);
    }
}
