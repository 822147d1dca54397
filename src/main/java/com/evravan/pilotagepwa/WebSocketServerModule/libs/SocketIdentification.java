/*
 * Checks a socket's identification message and registers the socket with its server. identify
 * validates env and type, tags the socket as PWA, headset or debug, and in WEB mode fetches the
 * user from the env's API host with the client's bearer token. Only once every check passes does
 * it drop an older headset with the same serial number, add the socket to the server and wire
 * subscriptions with same-env sockets.
 */
package com.evravan.pilotagepwa.WebSocketServerModule.libs;

import com.evravan.pilotagepwa.Env;
import com.evravan.pilotagepwa.WebSocketServerModule.HTPP.HTTPRequest;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocket;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketDebug;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketError;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketServer;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketUser;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class SocketIdentification {

    /**
     * Received values are lowercased before matching, so PROD is accepted as prod.
     */
    static List<String> validEnvs = Arrays.asList("prod", "dev", "test", "local");
    /**
     * The branches below select by index (0 PWA, 1 headset, 2 debug), so reordering this list
     * changes which string maps to which type.
     */
    static List<String> validTypes = Arrays.asList("pwa", "headset", "debug");

    public static RaWebSocket identify(RaWebSocket ws, JSONObject payload)
            throws RaWebSocketError {
        try {
            if (!payload.has("env") || !payload.has("type")) {
                // 4000 marks missing or invalid fields; 4001 marks a missing serial number, token
                // or failed authorization.
                throw new RaWebSocketError("Env and type are required", 4000);
            }

            // check parameters
            // identification auth request
            String receivedEnv = payload.getString("env").toLowerCase();

            if (!validEnvs.contains(receivedEnv)) {
                throw new RaWebSocketError("Env not valid", 4000);
            }

            String apiHost = Env.envsURL.get(receivedEnv);
            String receivedType = payload.getString("type").toLowerCase();

            if (!validTypes.contains(receivedType)) {
                throw new RaWebSocketError("Message type not valid", 4000);
            }

            if (receivedType.equals(validTypes.get(0)))
                ws.setType(RaWebSocket.RaWebSocketType.PWA);

            RaWebSocket alreadyConnected = null;
            if (receivedType.equals(validTypes.get(1))) {
                ws.setType(RaWebSocket.RaWebSocketType.HEADSET);

                if (!payload.has("serialNumber"))
                    throw new RaWebSocketError("No serial number provided", 4001);

                // closed below, once this socket is authorized
                alreadyConnected = ws.getServer()
                        .getHeadset(payload.getString("serialNumber"));

                ws.setSerialNumber(payload.getString("serialNumber"));
            }

            if (receivedType.equals(validTypes.get(2))) {
                // The debug socket replaces ws from here on, so callers must use the returned
                // socket rather than the one they passed in.
                ws = ws.transformToDebugSocket();
            }

            ws.setEnv(receivedEnv);
            RaWebSocketServer server = ws.getServer();

            if (server.mode == RaWebSocketServer.RaWebSocketServerMode.WEB) {
                // A missing token and the literal text null are both rejected.
                if (!payload.has("accessToken") || payload.getString("accessToken").equals("null"))
                    throw new RaWebSocketError("No auth token provided", 4001);

                String bearerToken = payload.getString("accessToken");

                Hashtable<String, String> headers = HTTPRequest.getAuthHeaders("Bearer " + bearerToken, null);

                try {
                    // Any failure of the user request or of building the user becomes a 4001 Not
                    // authorized error.
                    JSONObject user = HTTPRequest.make(apiHost, "/user", HTTPRequest.Methods.GET, headers, null);
                    RaWebSocketUser wsUser = new RaWebSocketUser(user, ws, bearerToken);

                    ws.setUser(wsUser);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RaWebSocketError("Not authorized", 4001);
                }
            }

            // Because this runs after authorization, a rejected attempt leaves the existing
            // headset connected.
            if (alreadyConnected != null) // 1 headset per serialNumber
                alreadyConnected.close(RaWebSocket.RaWebSocketCloseReason.EXPIRED_SOCKET);

            server.addSocket(ws);

            // Headsets and PWAs of the same env each call subscribeIfAccessSocket on the other,
            // covering both directions.
            if (ws.getType().equals(RaWebSocket.RaWebSocketType.HEADSET)) {
                for (RaWebSocket pwaSocket : server.getAllPWASockets(ws.getEnv())) {
                    pwaSocket.subscribeIfAccessSocket(ws);
                    ws.subscribeIfAccessSocket(pwaSocket);
                }
            }

            if (ws.getType().equals(RaWebSocket.RaWebSocketType.PWA)) {
                for (RaWebSocket headsetSocket : server.getAllHeadsetsSockets(ws.getEnv())) {
                    headsetSocket.subscribeIfAccessSocket(ws);
                    ws.subscribeIfAccessSocket(headsetSocket);
                }
            }

            // A debug socket subscribes one way to every headset and PWA of its env, while any
            // other socket is subscribed by the env's existing debug sockets.
            if (ws.getType().equals(RaWebSocket.RaWebSocketType.DEBUG)) {
                for (RaWebSocket headsetSocket : server.getAllHeadsetsSockets(ws.getEnv())) {
                    ws.subscribeIfAccessSocket(headsetSocket);
                }
                for (RaWebSocket pwaSocket : server.getAllPWASockets(ws.getEnv())) {
                    ws.subscribeIfAccessSocket(pwaSocket);
                }
            }else{
                for(RaWebSocketDebug debug : server.getAllDebugSockets(ws.getEnv())){
                    debug.subscribeIfAccessSocket(ws);
                }
            }

        } catch (RaWebSocketError e) {
            // Errors already carrying a code pass up unchanged.
            throw e;
        } catch (Exception e) {
            // Any other exception, such as a JSONException from a non-string field, is wrapped
            // with code 500 and sent to the socket before being thrown.
            RaWebSocketError err = new
                    RaWebSocketError(e.getMessage(), 500);
            err.send(ws);
            throw err;
        }

        return ws;
    }
}
