/*
 * Android service whose lifetime bounds UDP discovery. onCreate obtains a server and starts its
 * broadcast thread, and onDestroy stops it and resets UDPServerInstance. onBind returns null, so
 * clients cannot bind to it.
 */
package com.evravan.pilotagepwa.UDPServer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UDPServerService extends Service {

    private UDPServer server;

    public UDPServerService() {}

    @Override
    public void onCreate() {
        super.onCreate();

        server = UDPServerInstance.getInstance();
        server.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        server.stop();
        UDPServerInstance.resetInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
