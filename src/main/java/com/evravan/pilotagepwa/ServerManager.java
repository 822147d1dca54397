/*
 * Starts and stops the WebSocket and UDP server services, and restarts both whenever a
 * connectivity change is reported. The constructor builds a NetworkManager with this object as
 * listener, so it joins the static list and is registered by registerAllReceivers like the
 * activity's own manager. Each start method keeps the Intent it used, which lets stopServers stop
 * only services this object started.
 */
package com.evravan.pilotagepwa;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.evravan.pilotagepwa.Receivers.NetworkBroadcastReceiver;
import com.evravan.pilotagepwa.UDPServer.UDPServerService;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketServerService;

public class ServerManager implements NetworkBroadcastReceiver.NetworkBroadcastListener {
    public NetworkManager networkManager;
    private Context context;
    private Intent websocketServerIntent;
    private Intent udpServerIntent;

    public ServerManager(Context context) {
        this.context = context;
        this.networkManager = new NetworkManager(context, this);
    }

    public void startWebSocketServer() {
        // Returns early when ActivityManager already lists the service as running, so no second
        // start is sent; otherwise an earlier intent is stopped before a new one starts.
        if (Utils.isServiceRunning(context, RaWebSocketServerService.class)) { return; }
        if (this.websocketServerIntent != null) {
            this.context.stopService(this.websocketServerIntent);
        }
        this.websocketServerIntent = new Intent(context, RaWebSocketServerService.class);
        this.context.startService(this.websocketServerIntent);
    }

    public void startUDPServer() {
        if (Utils.isServiceRunning(context, UDPServerService.class)) { return; }
        if (this.udpServerIntent != null) {
            this.context.stopService(this.udpServerIntent);
        }
        this.udpServerIntent = new Intent(context, UDPServerService.class);
        this.context.startService(this.udpServerIntent);
    }

    public void stopServers() {
        if (this.websocketServerIntent != null) {
            this.context.stopService(this.websocketServerIntent);
        }
        if (this.udpServerIntent != null) {
            this.context.stopService(this.udpServerIntent);
        }
    }

    @Override
    public void onNetworkIntent(String action, String connectionName) {
        // Servers are stopped first so the restart below runs against the new network state.
        this.stopServers();
        // The delay is 2500 ms when connectionName is non-empty and 0 when it is empty; for
        // example a five-character name restarts UDP, then WebSocket, 2.5 s later. connectionName
        // must not be null, since its length is read.
        new Handler().postDelayed(() -> {
            this.startUDPServer();
            this.startWebSocketServer();
        }, connectionName.length() > 0 ? 2500 : 0);
    }
}
