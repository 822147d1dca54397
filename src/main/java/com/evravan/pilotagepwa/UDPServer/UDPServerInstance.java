/*
 * Supplies a UDPServer configured from Env's UDP port and timeout for UDPServerService.
 */
package com.evravan.pilotagepwa.UDPServer;

import com.evravan.pilotagepwa.Env;

public class UDPServerInstance {
    private static UDPServer instance = null;

    public static UDPServer getInstance() {
        if (instance == null)
            return new UDPServer(Env.UDPPort, Env.UDPTimeout);
        return instance;
    }

    /**
     * UDPServerService.onDestroy calls this after stopping the server.
     */
    public static void resetInstance() {
        instance = null;
    }
}
