/*
 * Turns each broadcast into one listener call with the intent's action and a connection name: the
 * active network's type name when it is connected, or an empty string otherwise.
 */
package com.evravan.pilotagepwa.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Hands each network change to its listener, with the name of the active connected network, or ""
 * when there is none.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {
    private final NetworkBroadcastListener listener;

    public NetworkBroadcastReceiver(NetworkBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        String connectionName = "";
        // A network that exists but is not connected, or has no type name, is reported the same as
        // no network at all, so a listener only ever sees a name or an empty string.
        if (info != null && info.isConnected() && info.getTypeName() != null) {
            connectionName = info.getTypeName();
        }
        listener.onNetworkIntent(intent.getAction(), connectionName);
    }

    public interface NetworkBroadcastListener {
        void onNetworkIntent(String action, String connectionName);
    }
}
