/*
 * Ties the shared server's lifetime to an Android started service: onCreate takes the singleton
 * and starts it, and onDestroy stops it and clears the singleton so that a later onCreate builds a
 * new server. onBind returns null, so clients cannot bind to it.
 */
package com.evravan.pilotagepwa.WebSocketServerModule;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class RaWebSocketServerService extends Service {
    private RaWebSocketServer webSocketServer;
    @Override
    public void onCreate() {
        super.onCreate();
        this.webSocketServer = RaWebSocketServerInstance.getInstance();
        // allow rebinding the port while a previous socket is still in TIME_WAIT
        this.webSocketServer.setReuseAddr(true);
        this.webSocketServer.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If stop throws, the exception is printed and the singleton is not reset.
            this.webSocketServer.stop();
            this.webSocketServer.setReuseAddr(true);
            RaWebSocketServerInstance.resetInstance();
            Log.d(RaWebSocketServer.TAG, "[WS] stop the server with success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
