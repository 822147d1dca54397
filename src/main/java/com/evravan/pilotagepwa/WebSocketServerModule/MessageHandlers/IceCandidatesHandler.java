/*
 * Relays one ICE candidate between a headset and a PWA. The candidate is wrapped in an
 * "iceCandidate" message with the sender's identification before any target is resolved. The
 * sender's type then picks the route: a headset goes to the PWA whose id is in "to", and a PWA
 * goes to the headset whose serial number is in "serialNumber". Targets are searched only among
 * the sockets the server returns for the sender. A miss gives 404, a missing key 400, and a JSON
 * error 500.
 */
package com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers;

import com.evravan.pilotagepwa.Utils;
import com.evravan.pilotagepwa.WebSocketServerModule.RaMessageHandlers;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocket;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IceCandidatesHandler implements RaMessageHandlers.MessageHandler {
    /**
     * Throws JSONException instead of returning null, so a failed build reaches handle's catch and
     * becomes a 500.
     */
    private JSONObject getPayload(RaWebSocket from, JSONObject candidate) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", "iceCandidate");
        payload.put("candidate", candidate);

        payload = from.getIdentificationPayload(payload);

        return payload;
    }

    @Override
    public void handle(RaWebSocket from, JSONObject data) throws RaWebSocketError {
        try {
            if (!data.has("candidate")) throw new RaWebSocketError("No candidate specified", 400);

            // Must be a JSON object; any other value throws JSONException and gives 500.
            JSONObject candidate = data.getJSONObject("candidate");
            JSONObject payload = getPayload(from, candidate);
            // A sender of another type matches neither branch, so the built payload is dropped
            // without an error.
            if (from.getType() == RaWebSocket.RaWebSocketType.HEADSET) {
                if (!data.has("to")) throw new RaWebSocketError("No PWA specified", 400);
                // send to pwa
                String pwa = data.getString("to");
                ArrayList<RaWebSocket> sockets = from.getServer().getPwaSockets(from);
                RaWebSocket target = from.getServer().findSocket(sockets, new Utils.Tester<RaWebSocket>() {
                    @Override
                    public boolean test(RaWebSocket item) {
                        // Exact match on socket id.
                        return item.id.equals(pwa);
                    }
                });
                if (target == null) throw new RaWebSocketError("No PWA found", 404);

                target.send(payload.toString());
            } else if (from.getType() == RaWebSocket.RaWebSocketType.PWA) {
                if (!data.has("serialNumber")) throw new RaWebSocketError("No headset specified", 400);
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
                if (target == null) throw new RaWebSocketError("No headset found", 404);

                target.send(payload.toString());
            }
        } catch (JSONException e) {
            throw new RaWebSocketError("Internal Error", 500);
        }
    }
}
