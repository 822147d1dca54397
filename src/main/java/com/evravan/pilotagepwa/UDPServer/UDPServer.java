/*
 * Wraps one UDPBroadcastThread: start creates and launches a fresh thread on each call, and stop
 * asks the current thread to finish.
 */
package com.evravan.pilotagepwa.UDPServer;

import android.util.Log;

public class UDPServer {

    private static final String TAG = "UDPServer";

    private UDPBroadcastThread broadcasterThread;
    private final Integer PORT;
    private final Integer TIMEOUT;

    public UDPServer(int PORT, int TIMEOUT) {

        this.PORT = PORT;
        this.TIMEOUT = TIMEOUT;
    }

    public void start() {
        broadcasterThread = new UDPBroadcastThread(this.PORT, this.TIMEOUT);
        broadcasterThread.start();

        Log.d(TAG, "[UDP] starting UDP server on port " + this.PORT);
    }

    public void stop() {
        // The isAlive check skips a server that was never started and a thread that has already
        // ended, for example after a socket error.
        if (broadcasterThread != null && broadcasterThread.isAlive()) {
            broadcasterThread.interrupt();

            Log.d(TAG, "[UDP] stop UDP server");
        }
    }
}
