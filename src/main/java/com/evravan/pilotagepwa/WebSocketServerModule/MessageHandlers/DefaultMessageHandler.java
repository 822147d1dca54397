/*
 * Forwards a generic typed message from one socket to its counterpart. The incoming "type" and the
 * optional "data" object are copied into a new message stamped with the sender's identification. A
 * headset addresses a PWA by socket id in "to", and a PWA addresses a headset by "serialNumber";
 * each is looked up among the sockets the server returns for the sender. supportsMessage checks a
 * type against the list filled in the constructor, which holds only "goBackToHub", and handle
 * itself does not consult it.
 */
package com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers;

import com.evravan.pilotagepwa.Utils;
import com.evravan.pilotagepwa.WebSocketServerModule.RaMessageHandlers;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocket;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketError;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketServer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultMessageHandler implements RaMessageHandlers.MessageHandler {
    /**
     * Filled once in the constructor; contains scans it linearly.
     */
    private ArrayList<String> supportedMessages = new ArrayList<>();

    public DefaultMessageHandler() {
        supportedMessages.add("goBackToHub");
    }

    public boolean supportsMessage(String type) {
        return supportedMessages.contains(type);
    }

    /**
     * The "data" key is left out entirely when data is null.
     */
    private JSONObject getPayload(RaWebSocket from, String type, JSONObject data) {
        JSONObject payload = null;
        try {
            payload = new JSONObject();
            payload.put("type", type);
            if (data != null) payload.put("data", data);

            payload = from.getIdentificationPayload(payload);
        } catch (JSONException e) {
            return null;
        }

        return payload;
    }

    @Override
    public void handle(RaWebSocket from, JSONObject data) throws RaWebSocketError {
        try {
            // pwa & headset
            if (!data.has("type")) throw new RaWebSocketError("Bad request, no type specified", 400);
            RaWebSocketServer server = from.getServer();


            // Stays null for a sender that is neither headset nor PWA, which then ends in the 404
            // below.
            RaWebSocket to = null;
            // The two ifs are independent, but a socket has a single type, so at most one of them
            // runs.
            if (from.getType().equals(RaWebSocket.RaWebSocketType.HEADSET)){
                if (!data.has("to")) throw new RaWebSocketError("No PWA specified", 400);
                // send to pwa
                String pwaSocketID = data.getString("to");
                ArrayList<RaWebSocket> sockets = server.getPwaSockets(from);
                to = server.findSocket(sockets, new Utils.Tester<RaWebSocket>() {
                    @Override
                    public boolean test(RaWebSocket item) {
                        return item.id.equals(pwaSocketID);
                    }
                });
            }
            if (from.getType().equals(RaWebSocket.RaWebSocketType.PWA)) {
                if (!data.has("serialNumber")) throw new RaWebSocketError("No Headset specified", 400);
                String serialNumber = data.getString("serialNumber");

                // send to headset
                ArrayList<RaWebSocket> sockets = server.getHeadsetSockets(from);
                to = server.findSocket(sockets, new Utils.Tester<RaWebSocket>() {
                    @Override
                    public boolean test(RaWebSocket item) {
                        return item.getSerialNumber().equals(serialNumber);
                    }
                });
            }

            // Covers both an unknown target and an unsupported sender type.
            if (to == null) throw new RaWebSocketError("No socket found", 404);

            /// send message
            JSONObject dataContent = data.has("data") ? data.getJSONObject("data") : null;
            // The type is copied verbatim: {"type":"goBackToHub","serialNumber":"S1"} from a PWA
            // is sent to headset S1 as {"type":"goBackToHub"} plus the sender's identification.
            JSONObject payload = getPayload(from, data.getString("type"), dataContent);

            to.send(payload.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RaWebSocketError("Internal Error", 500);
        }
    }
}
