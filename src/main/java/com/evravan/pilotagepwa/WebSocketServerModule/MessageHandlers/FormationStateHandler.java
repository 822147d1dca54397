/*
 * Passes a formation state from the sender to one PWA socket named by id in "to". The state is
 * wrapped in a "formationState" message with the sender's identification. The sender's type is not
 * checked, and the PWA is searched in the list the server returns for this sender. A missing key
 * gives 400, an unknown PWA 404, and a JSON error 500.
 */
package com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers;

import com.evravan.pilotagepwa.Utils;
import com.evravan.pilotagepwa.WebSocketServerModule.RaMessageHandlers;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocket;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketError;

import org.json.JSONException;
import org.json.JSONObject;

public class FormationStateHandler implements RaMessageHandlers.MessageHandler {
    private JSONObject getPayload(RaWebSocket from, JSONObject state) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", "formationState");
        payload.put("state", state);

        payload = from.getIdentificationPayload(payload);

        return payload;
    }

    @Override
    public void handle(RaWebSocket from, JSONObject data) throws RaWebSocketError {
        try {
            if (!data.has("to")) throw new RaWebSocketError("No PWA specified", 400);
            if (!data.has("state")) throw new RaWebSocketError("Bad request, no state specified", 400);
            // A JSON null state is accepted; since org.json's put with a null value removes the
            // key, the forwarded message then has no "state" field.
            JSONObject state = data.isNull("state") ? null : data.getJSONObject("state");

            String pwaSocketID = data.getString("to");
            RaWebSocket to = from.getServer().findSocket(from.getServer().getPwaSockets(from), new Utils.Tester<RaWebSocket>() {
                @Override
                public boolean test(RaWebSocket item) {
                    return item.id.equals(pwaSocketID);
                }
            });
            // Checked before the payload is built, so nothing is assembled for a missing PWA.
            if (to == null) throw new RaWebSocketError("Not found, the specified PWA not found", 404);

            // send to pwa
            JSONObject payload = getPayload(from, state);
            to.send(payload.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // Also reached when "state" is present but neither null nor a JSON object.
            throw new RaWebSocketError("Internal Error", 500);
        }
    }
}
