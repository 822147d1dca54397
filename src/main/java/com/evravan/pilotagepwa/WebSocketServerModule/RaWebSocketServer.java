/*
 * Runs a WebSocket server that wraps each accepted connection in a RaWebSocket and identifies it
 * from the query string of its connection URL. Sockets enter the shared list only through
 * addSocket, and handleClose takes them out. Text messages go to the RaWebSocket that matches the
 * connection. The query helpers pick out PWA, headset or debug sockets, and in WEB mode they keep
 * only those with the same env and, where a requester is given, only those its user may access. A
 * heartbeat thread runs from onStart until stop interrupts it.
 */
package com.evravan.pilotagepwa.WebSocketServerModule;

import android.util.Log;

import com.evravan.pilotagepwa.Debugger.Debugger;
import com.evravan.pilotagepwa.Env;
import com.evravan.pilotagepwa.Utils;
import com.evravan.pilotagepwa.WebSocketServerModule.libs.HeartBeatThread;
import com.evravan.pilotagepwa.WebSocketServerModule.libs.SocketIdentification;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaWebSocketServer extends WebSocketServer {

    /**
     * In LAN mode the socket query helpers skip every env and access check; in WEB mode they apply
     * them.
     */
    public enum RaWebSocketServerMode {
        LAN, WEB
    }

    static final String TAG = "WebsocketServer";
    /**
     * Changed by addSocket and handleClose on the server's threads while others iterate it, hence
     * a copy-on-write list. Read-only callers get a copy from getSockets.
     */
    private List<RaWebSocket> sockets = new CopyOnWriteArrayList<>();
    /**
     * Volatile because onStart writes it on the server's own thread while stop may read it from
     * another thread.
     */
    private volatile HeartBeatThread heartBeat;
    /**
     * Set by stop before it interrupts, so an onStart that runs later still sees it and ends its
     * new heartbeat.
     */
    private volatile boolean stopped = false;
    public RaWebSocketServerMode mode = RaWebSocketServerMode.LAN;

    public RaWebSocketServer (int port) {
        super(new InetSocketAddress(port));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        handleConnection(conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        handleClose(conn);
    }

    /**
     * A connection that is not in the list, because identification did not register it or it was
     * already removed, gets a JSON error with code 403 and stays open.
     */
    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            RaWebSocket ws = findSocketByConnection(conn);
            if (ws == null) throw new RaWebSocketError("Socket not authorized", 403);
            Debugger.d(TAG, "[WS] New message from socket " + ws.id);
            ws.handleMessage(message);
        } catch (RaWebSocketError e) {
            conn.send(e.getJSON().toString());
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "[WS] Websocket has just been started " + getPort());
        heartBeat = new HeartBeatThread(this, Env.HeartBeatInterval);
        heartBeat.start();
        // a stop that came before this start found no heartbeat to end
        if (stopped) heartBeat.interrupt();
    }

    @Override
    public void stop() throws InterruptedException, IOException {
        stopped = true;
        if (heartBeat != null) heartBeat.interrupt();
        super.stop();
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        Log.e(TAG, "[WS][ERROR] " + ex.getMessage());
    }

    /**
     * Any failure, including a URL with no query string, ends with the connection closed and
     * nothing added to the list.
     */
    private void handleConnection (WebSocket connection) {
        try {
            RaWebSocket socket = new RaWebSocket(this, connection);
            Debugger.d(TAG, "[WS] new websocket connection etablished " + socket.id);
            // identify the socket from the query parameters of the connection URL
            try {
                String rawUrl = connection.getResourceDescriptor();
                // Example: "/ws?a=1&b=2" splits to "a=1&b=2" and gives {"a":"1","b":"2"}; with no
                // "?" resource[1] throws and the socket is refused. Values are not URL-decoded, a
                // later duplicate key overwrites an earlier one, and a pair without "=" throws.
                String[] resource = rawUrl.split("\\?");
                String rawParams = resource[1];
                String[] params = rawParams.split("&");
                JSONObject payload = new JSONObject();
                for (String s : params) {
                    String[] pair = s.split("=");
                    payload.put(pair[0], pair[1]);
                }
                // onOpen runs only after identify returns; an exception from either one becomes
                // the 4001 error.
                SocketIdentification.identify(socket, payload).onOpen();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RaWebSocketError("Unauthorized", 4001);
            }
        } catch (RaWebSocketError e) {
            Debugger.e(TAG, "[WS] An error occurred during connection process : " + e.getMessage() + " - Closing connection");
            connection.close();
        }
    }

    /**
     * Connections that are not in the list are ignored.
     */
    private void handleClose (WebSocket connection) {
        RaWebSocket socket = findSocketByConnection(connection);
        if (socket != null) {
            Debugger.d(TAG, "[WS] Connection closed with socket " + socket.id);
            try {
                socket.onClose();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Done in finally, so the socket leaves the list even when its onClose throws.
                sockets.remove(socket);
            }
        }
    }

    /**
     * Returns a snapshot, so changes the caller makes do not reach the live list.
     */
    public ArrayList<RaWebSocket> getSockets() {
        return new ArrayList<>(sockets);
    }

    /**
     * Returns the first match in the order of arr, or null when none matches.
     */
    public RaWebSocket findSocket(ArrayList<RaWebSocket> arr, Utils.Tester tester) {
        for (RaWebSocket item : arr) {
            if (tester.test(item)) return item;
        }
        return null;
    }

    public ArrayList<RaWebSocket> filterSockets(ArrayList<RaWebSocket> arr, Utils.Tester tester) {
        ArrayList<RaWebSocket> output = new ArrayList<>();
        for (RaWebSocket item : arr) if (tester.test(item)) output.add(item);
        return output;
    }

    /**
     * Linear scan using equals on the wrapped connection.
     */
    private RaWebSocket findSocketByConnection (WebSocket connection) {
        for (RaWebSocket ws : sockets) if (ws.getConnection().equals(connection)) return ws;
        return null;
    }

    /**
     * In WEB mode, a requester with a null env gets an empty list; in LAN mode every PWA socket is
     * returned, including the requester's own.
     */
    public ArrayList<RaWebSocket> getPwaSockets(RaWebSocket socket) {
        ArrayList<RaWebSocket> output = new ArrayList<>();
        RaWebSocketUser user = socket.getUser();
        String env = socket.getEnv();
        for (RaWebSocket ws : sockets) {
            if (this.mode == RaWebSocketServerMode.WEB && (env == null || !env.equals(ws.getEnv()) || !user.canAccessSocket(ws))) continue;
            if (ws.getType().equals(RaWebSocket.RaWebSocketType.PWA)) output.add(ws);
        }
        return output;
    }

    /**
     * Like getPwaSockets but filters only by the given env, with no per-user access check.
     */
    public ArrayList<RaWebSocket> getAllPWASockets(String env) {
        ArrayList<RaWebSocket> output = new ArrayList<>();
        for (RaWebSocket ws : sockets) {
            if (this.mode == RaWebSocketServerMode.WEB && (env == null || !env.equals(ws.getEnv()))) continue;
            if (ws.getType().equals(RaWebSocket.RaWebSocketType.PWA)) output.add(ws);
        }
        return output;
    }

    public ArrayList<RaWebSocket> getHeadsetSockets(RaWebSocket socket) {
        ArrayList<RaWebSocket> output = new ArrayList<>();
        RaWebSocketUser user = socket.getUser();
        String env = socket.getEnv();
        for (RaWebSocket ws : sockets) {
            if (this.mode == RaWebSocketServerMode.WEB && (env == null || !env.equals(ws.getEnv()) || !user.canAccessSocket(ws))) continue;
            if (ws.getType().equals(RaWebSocket.RaWebSocketType.HEADSET)) output.add(ws);
        }
        return output;
    }

    public ArrayList<RaWebSocket> getAllHeadsetsSockets(String env) {
        ArrayList<RaWebSocket> output = new ArrayList<>();
        for (RaWebSocket ws : sockets) {
            if (this.mode == RaWebSocketServerMode.WEB && (env == null || !env.equals(ws.getEnv()))) continue;
            if (ws.getType().equals(RaWebSocket.RaWebSocketType.HEADSET)) output.add(ws);
        }
        return output;
    }

    /**
     * Casts every DEBUG-typed socket to RaWebSocketDebug, so a socket of that type must be that
     * class or a ClassCastException escapes.
     */
    public ArrayList<RaWebSocketDebug> getAllDebugSockets(String env) {
        ArrayList<RaWebSocketDebug> output = new ArrayList<>();
        for (RaWebSocket ws : sockets) {
            if (this.mode == RaWebSocketServerMode.WEB && (env == null || !env.equals(ws.getEnv()))) continue;
            if (ws.getType().equals(RaWebSocket.RaWebSocketType.DEBUG)) output.add((RaWebSocketDebug) ws);
        }
        return output;
    }

    /**
     * Builds {"type":"headsetUpdate","headsets":[{"serialNumber":…,"state":…},…]} from the
     * headsets the requester may see; returns null on any exception.
     */
    public JSONObject getHeadsetUpdateMessage (RaWebSocket requester) {
        try {
            JSONObject message = new JSONObject();
            JSONArray headsets = new JSONArray();
            ArrayList<RaWebSocket> sockets = getHeadsetSockets(requester);
            for (RaWebSocket ws : sockets) {
                JSONObject headset = new JSONObject();
                headset.put("serialNumber", ws.getSerialNumber());
                headset.put("state", ws.getState());
                headsets.put(headset);
            }
            message.put("type","headsetUpdate");
            message.put("headsets",headsets);
            return message;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds {"type":"PWAsUpdate","PWAs":[{"id":…},…]}; only a JSONException becomes a null
     * result.
     */
    public JSONObject getPWAsUpdateMessage (RaWebSocket requester) {
        try {
            JSONObject message = new JSONObject();
            JSONArray PWAs = new JSONArray();
            ArrayList<RaWebSocket> sockets = getPwaSockets(requester);
            for (RaWebSocket ws : sockets) {
                JSONObject pwa = new JSONObject();
                pwa.put("id", ws.id);
                PWAs.put(pwa);
            }
            message.put("type","PWAsUpdate");
            message.put("PWAs",PWAs);
            return message;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Searches a snapshot with no mode or env filter and returns the first headset with that
     * serial number, or null.
     */
    public RaWebSocket getHeadset (String serialNumber) {
        ArrayList<RaWebSocket> sockets = getSockets();
        for (RaWebSocket ws : sockets) {
            if (ws.getType() == RaWebSocket.RaWebSocketType.HEADSET && ws.getSerialNumber().equals(serialNumber)) return ws;
        }
        return null;
    }

    /**
     * Keeps the order of the given sockets, so each connection lines up with its RaWebSocket.
     */
    private ArrayList<WebSocket> getRaWebSocketConnection (ArrayList<RaWebSocket> sockets) {
        ArrayList<WebSocket> output = new ArrayList<>();
        for (RaWebSocket ws : sockets) output.add(getRaWebSocketConnection(ws));
        return output;
    }

    private WebSocket getRaWebSocketConnection (RaWebSocket socket) {
        return socket.getConnection();
    }

    /**
     * The three overloads send only to the given sockets' connections through the library's
     * broadcast.
     */
    public void broadcast(String text, ArrayList<RaWebSocket> recipients) {
        super.broadcast(text, getRaWebSocketConnection(recipients));
    }

    public void broadcast(ByteBuffer data, ArrayList<RaWebSocket> recipients) {
        super.broadcast(data, getRaWebSocketConnection(recipients));
    }

    public void broadcast(byte[] data, ArrayList<RaWebSocket> recipients) {
        super.broadcast(data, getRaWebSocketConnection(recipients));
    }

    public void setMode(RaWebSocketServerMode mode) {
        this.mode = mode;
    }

    /**
     * Appends without a duplicate check; handleClose removes only the first occurrence.
     */
    public void addSocket(RaWebSocket socket) {
        sockets.add(socket);
    }
}
