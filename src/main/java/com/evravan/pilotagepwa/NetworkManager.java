/*
 * Keeps a static list of every NetworkManager created, so activity lifecycle code can register or
 * unregister all their connectivity receivers in one call. Each manager pairs one context with one
 * listener and builds a fresh NetworkBroadcastReceiver, filtered on CONNECTIVITY_ACTION, each time
 * it registers. Managers add themselves to the list in the constructor and stay there until
 * outside code removes them.
 */
package com.evravan.pilotagepwa;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.evravan.pilotagepwa.Receivers.NetworkBroadcastReceiver;

import java.util.ArrayList;

public class NetworkManager {
    private NetworkBroadcastReceiver networkBroadcastReceiver;
    private NetworkBroadcastReceiver.NetworkBroadcastListener listener;
    private Context context;
    /**
     * Created by the first constructor call and null until then, which is why both static helpers
     * check it first.
     */
    public static ArrayList<NetworkManager> instances;

    public NetworkManager(Context context, NetworkBroadcastReceiver.NetworkBroadcastListener listener) {
        this.listener = listener;
        this.context = context;

        if (NetworkManager.instances == null) { NetworkManager.instances = new ArrayList<NetworkManager>(); }
        // Adding happens on every construction, so a new manager is covered by the next
        // registerAllReceivers call.
        NetworkManager.instances.add(this);
    }

    public void registerReceiver() {
        // a resume without a stop in between would otherwise leave the previous one registered
        this.unregisterReceiver();
        this.networkBroadcastReceiver = new NetworkBroadcastReceiver(this.listener);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(this.networkBroadcastReceiver, filter);
    }

    public void unregisterReceiver() {
        if (this.networkBroadcastReceiver != null) {
            this.context.unregisterReceiver(this.networkBroadcastReceiver);
            // Clearing the field makes a second unregister a no-op, since
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered.
            this.networkBroadcastReceiver = null;
        }
    }

    public static void registerAllReceivers() {
        if (NetworkManager.instances != null) {
            for (NetworkManager instance : NetworkManager.instances) {
                instance.registerReceiver();
            }
        }
    }

    public static void unregisterAllReceivers() {
        if (NetworkManager.instances != null) {
            for (NetworkManager instance : NetworkManager.instances) {
                instance.unregisterReceiver();
            }
        }
    }



}
