/*
 * Relays a connection answer between a headset socket and a PWA socket. The incoming message must
 * carry "answer" plus a target: a headset names the PWA by socket id in "to", and a PWA names the
 * headset by "serialNumber". The answer is wrapped in an "answerOffer" message stamped by the
 * sender's getIdentificationPayload. The target is then searched among the sockets the server
 * returns for this sender, and the message is sent to it. An unknown target raises 404, a missing
 * key 400, and a JSON error 500.
 */
package com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers;

import com.evravan.pilotagepwa.Utils;
import com.evravan.pilotagepwa.WebSocketServerModule.RaMessageHandlers;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocket;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerOfferHandler implements RaMessageHandlers.MessageHandler {
    /**
     * Builds {"type":"answerOffer","answer":...} and lets the sender add its identification;
     * returns null instead of throwing if any step raises JSONException.
     */
    private JSONObject getPayload(RaWebSocket from, JSONObject answer) {
        JSONObject payload = null;
        try {
            payload = new JSONObject();
            payload.put("type", "answerOffer");
            payload.put("answer", answer);

            payload = from.getIdentificationPayload(payload);
        } catch (JSONException e) {
            return null;
        }

        return payload;
    }

    @Override
    public void handle(RaWebSocket from, JSONObject data) throws RaWebSocketError {
        try {
            if (!data.has("answer")) throw new RaWebSocketError("Bad request, no answer payload found", 400);
            // Accepts either key so one check serves both sender kinds; each branch below
            // re-checks the key it actually uses.
            if (!data.has("to") && !data.has("serialNumber")) throw new RaWebSocketError("Bad request, no socket specified", 400);

            JSONObject answer = data.getJSONObject("answer");
            JSONObject payload = getPayload(from, answer);

            // A sender of any other type matches neither branch, and nothing is sent or reported.
            if (from.getType() == RaWebSocket.RaWebSocketType.HEADSET) {
                if (!data.has("to")) throw new RaWebSocketError("Bad request, no socket specified", 400);

                // send to pwa
                String id = data.getString("to");
                // Only the list the server returns for this sender is searched, so a matching id
                // outside that list still gives 404.
                ArrayList<RaWebSocket> sockets = from.getServer().getPwaSockets(from);
                RaWebSocket target = from.getServer().findSocket(sockets, new Utils.Tester<RaWebSocket>() {
                    @Override
                    public boolean test(RaWebSocket item) {
                        return item.id.equals(id);
                    }
                });
                if (target == null) throw new RaWebSocketError("Not Found, the targeted PWA not found", 404);

                target.send(payload.toString());
            } else if (from.getType() == RaWebSocket.RaWebSocketType.PWA) {
                if (!data.has("serialNumber")) throw new RaWebSocketError("Bad request, no serialNumber specified", 400);
                String serialNumber = data.getString("serialNumber");

                // send to headset
                ArrayList<RaWebSocket> sockets = from.getServer().getHeadsetSockets(from);
                RaWebSocket target = from.getServer().findSocket(sockets, new Utils.Tester<RaWebSocket>() {
                    @Override
                    public boolean test(RaWebSocket item) {
                        // Exact match with equals on each headset's serial number.
                        return item.getSerialNumber().equals(serialNumber);
                    }
                });
                if (target == null) throw new RaWebSocketError("Not found, the specified headset serial number not found", 404);

                target.send(payload.toString());
            }
        } catch (JSONException e) {
            // Also reached when "answer" exists but is not a JSON object.
            throw new RaWebSocketError("Internal Error", 500);
        }
    }
}
