/*
 * Turns each connectivity broadcast into one of two listener callbacks: available when the active
 * network reports connected, lost otherwise, including when no network is active. The listener is
 * fixed at construction and runs on the thread that delivers the broadcast.
 */
package club.melrobex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * {@link BroadcastReceiver} для реакции на изменение состояния сети
 */
public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Колбэк с событиями состояния сети
     */
    public interface NetworkListener {
        void onNetworkAvailable();

        void onNetworkLost();
    }

    private final NetworkListener listener;
    
    /**
     * @param listener {@link NetworkListener} для событий сети
     */
    public NetworkReceiver(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the broadcast is ignored and neither callback runs.
        if (cm == null) return;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null NetworkInfo means no active network and is reported as lost.
        if (info != null && info.isConnected()) {
            listener.onNetworkAvailable();
        } else {
            listener.onNetworkLost();
        }
    }
}
