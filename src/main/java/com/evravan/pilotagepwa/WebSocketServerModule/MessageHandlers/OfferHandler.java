/*
 * Relays a connection offer between a PWA and a headset. The offer is wrapped in an "offer"
 * message stamped by the sender's getIdentificationPayload, and a failed build is reported as 500
 * before any lookup. A PWA sender reaches the headset whose serial number is in "serialNumber",
 * and a headset sender reaches the PWA whose id is in "to". Both are searched among the sockets
 * the server returns for the sender. Unlike the other handlers, JSON errors here are answered as
 * 400.
 */
package com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers;

import com.evravan.pilotagepwa.Utils;
import com.evravan.pilotagepwa.WebSocketServerModule.RaMessageHandlers;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocket;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferHandler implements RaMessageHandlers.MessageHandler {
    /**
     * Returns null rather than throwing when a put or the identification step raises
     * JSONException; handle checks for that null.
     */
    private JSONObject getPayload(RaWebSocket from, JSONObject offer) {
        JSONObject payload = null;
        try {
            payload = new JSONObject();
            payload.put("type", "offer");
            payload.put("offer", offer);

            payload = from.getIdentificationPayload(payload);
        } catch (JSONException e) {
            return null;
        }

        return payload;
    }

    @Override
    public void handle(RaWebSocket from, JSONObject data) throws RaWebSocketError {
        try {
            if (!data.has("offer")) throw new RaWebSocketError("Bad request, no offer found", 400);

            JSONObject offer = data.getJSONObject("offer");
            JSONObject payload = getPayload(from, offer);
            // Turns the null from getPayload into a 500 before any target is searched.
            if (payload == null) throw new RaWebSocketError("Internal Error", 500);

            // Senders that are neither PWA nor headset match no branch, and the offer is dropped
            // without an error.
            if (from.getType() == RaWebSocket.RaWebSocketType.PWA) {
                if (!data.has("serialNumber")) throw new RaWebSocketError("Bad request, no serialNumber specified", 400);
                String serialNumber = data.getString("serialNumber");

                // send to headset
                ArrayList<RaWebSocket> sockets = from.getServer().getHeadsetSockets(from);
                RaWebSocket target = from.getServer().findSocket(sockets, new Utils.Tester<RaWebSocket>() {
                    @Override
                    public boolean test(RaWebSocket item) {
                        // Exact match on serial number.
                        return item.getSerialNumber().equals(serialNumber);
                    }
                });
                if (target == null) throw new RaWebSocketError("Not found, the specified headset serial number not found", 404);

                target.send(payload.toString());

            } else if (from.getType() == RaWebSocket.RaWebSocketType.HEADSET) {
                if (!data.has("to")) throw new RaWebSocketError("Bad request, no id specified", 400);

                // send to pwa
                String id = data.getString("to");
                ArrayList<RaWebSocket> sockets = from.getServer().getPwaSockets(from);
                RaWebSocket target = from.getServer().findSocket(sockets, new Utils.Tester<RaWebSocket>() {
                    @Override
                    public boolean test(RaWebSocket item) {
                        // Exact match on socket id.
                        return item.id.equals(id);
                    }
                });
                if (target == null) throw new RaWebSocketError("Not found, the specified PWA id not found", 404);

                target.send(payload.toString());
            }
        } catch (JSONException e) {
            // Covers an "offer" that is not a JSON object and an unreadable "serialNumber" or
            // "to", all reported as bad requests.
            throw new RaWebSocketError("Bad request", 400);
        }
    }
}
