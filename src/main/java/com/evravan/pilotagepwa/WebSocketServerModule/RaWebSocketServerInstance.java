/*
 * Creates one shared server on Env.WebsocketPort in Env.serverMode the first time it is asked for;
 * resetInstance drops it, so the next call builds a new one.
 */
package com.evravan.pilotagepwa.WebSocketServerModule;

import com.evravan.pilotagepwa.Env;

public class RaWebSocketServerInstance {
    private static RaWebSocketServer instance = null;
    public static RaWebSocketServer getInstance () {
        if (instance == null) {
            instance = new RaWebSocketServer(Env.WebsocketPort);
            instance.setMode(Env.serverMode);
        }
        return instance;
    }

    public static void resetInstance () {
        instance = null;
    }
}
