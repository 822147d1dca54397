/*
 * Application error with a numeric code. It is logged through Debugger, and so broadcast to debug
 * sockets, as soon as it is built, and it can be sent to a client as {error, message, code} JSON.
 * The codes follow HTTP statuses (400, 401, 405, 500) or use 4001.
 */
package com.evravan.pilotagepwa.WebSocketServerModule;

import com.evravan.pilotagepwa.Debugger.Debugger;

import org.json.JSONObject;

public class RaWebSocketError extends Exception {
    protected int code;

    public RaWebSocketError(String message, int code) {
        super(message);
        this.code = code;
        Debugger.e("WebsocketServer", "[WS][ERROR - " + code + "] " + message);
        this.printStackTrace();
    }

    public JSONObject getJSON() {
        JSONObject obj;
        try {
            obj = new JSONObject();
            obj.put("error", true);
            obj.put("message", this.getMessage());
            obj.put("code", this.code);
        } catch (Exception e) {
            return null;
        }
        return obj;
    }

    /**
     * If building or sending the JSON throws, the socket is closed with reason ERROR instead.
     */
    public void send(RaWebSocket instance) {
        JSONObject obj;
        try {
            obj = this.getJSON();
            if (obj == null) return;
            instance.send(obj.toString());
        } catch (Exception e) {
            instance.close(RaWebSocket.RaWebSocketCloseReason.ERROR);
        }
    }
}
