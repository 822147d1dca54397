/*
 * Turns a WebSocket client into a live log viewer: the socket subscribes to Debugger and gets
 * every Debugger message as a "debug" JSON frame. Only users that pass the god or super_god role
 * check may be attached. Its socket list is a single updateSockets message that describes every
 * followed socket of any type. This replaces the base class's PWA and headset lists.
 */
package com.evravan.pilotagepwa.WebSocketServerModule;

import android.util.Log;

import com.evravan.pilotagepwa.Debugger.Debugger;
import com.evravan.pilotagepwa.Debugger.DebuggerNotifierReceiver;

import java.util.List;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaWebSocketDebug extends RaWebSocket implements DebuggerNotifierReceiver {

    public RaWebSocketDebug(RaWebSocketServer server, WebSocket connection) {
        super(server, connection);

        // The type is set at construction, so handleMessage accepts this socket's messages without
        // an identification step.
        this.setType(RaWebSocketType.DEBUG);
    }

    /**
     * Subscribes as debugger listener only once identified, so a refused socket receives nothing.
     */
    @Override
    public void onOpen() {
        Debugger.subscribe(this);
        super.onOpen();
    }

    @Override
    public void setUser(RaWebSocketUser user) throws RaWebSocketError {
        String[] debugRoles = new String[]{"super_god", "god"};

        if (!user.hasRole(debugRoles)) {
            // The throw happens before super.setUser, so a refused user is never stored.
            throw new RaWebSocketError("A not god user cannot be a debugger Socket", 4001);
        }
        super.setUser(user);
    }

    @Override
    public void onDebugReceive(Debugger.DebugType type, String tag, String message) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "debug");
            // The enum is stored as an object, and org.json writes it through toString, for
            // example "ERROR".
            obj.put("logType", type);
            obj.put("tag", tag);
            obj.put("message", message);

            // Sent on the connection itself: once it is closed, the send throws and Debugger drops
            // this subscriber, where this.send would close it and log again, endlessly.
            this.getConnection().send(obj.toString());
        } catch (JSONException e) {
            Log.e("RaWebSocketDebug", "Error while sending debug message");
        }
    }


    @Override
    public void sendUpdateSocketList(String event, RaWebSocket raWebSocket) {
        JSONObject main = new JSONObject();
        try {
            List<RaWebSocket> listedSocket = this.followedSocket;
            main.put("type", "updateSockets");
            main.put("socketsCount", listedSocket.size());

            JSONArray array = new JSONArray();
            for (RaWebSocket s : listedSocket) {
                JSONObject socketInfo = new JSONObject();
                socketInfo.put("id", s.id);
                socketInfo.put("type", s.getType());

                RaWebSocketUser user = s.getUser();
                // For a socket with no user, put with a null value removes the key, so "user" is
                // left out.
                socketInfo.put("user", (user != null) ? user.getId() : null);

                // Only headsets carry serialNumber and state; a null state likewise leaves its key
                // out.
                if (s.getType() == RaWebSocketType.HEADSET) {
                    socketInfo.put("serialNumber", s.getSerialNumber());
                    socketInfo.put("state", s.getState());
                }
                array.put(socketInfo);
            }

            main.put("sockets", array);
            // Unlike onDebugReceive, this goes through send, so a dropped connection closes the
            // socket with EXPIRED_SOCKET.
            this.send(main.toString());
        } catch (JSONException e) {
            Log.e("RaWebSocketDebug", "Error while sending updateSockets message");
        }
    }
}
