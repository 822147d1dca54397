/*
 * Sends a state object to one headset named by "serialNumber", wrapped in a "saveState" message
 * with the sender's identification. The sender's type is not checked, and the headset is searched
 * in the list the server returns for this sender. A missing key gives 400, an unknown headset 404,
 * and a JSON error 500.
 */
package com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers;

import com.evravan.pilotagepwa.Utils;
import com.evravan.pilotagepwa.WebSocketServerModule.RaMessageHandlers;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocket;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketError;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketServer;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveStateHandler implements RaMessageHandlers.MessageHandler {

    /**
     * Throws JSONException instead of returning null, so handle maps a failed build to 500.
     */
    private JSONObject getPayload(RaWebSocket from, JSONObject state) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", "saveState");
        payload.put("state", state);

        payload = from.getIdentificationPayload(payload);
        return payload;
    }

    @Override
    public void handle(RaWebSocket from, JSONObject data) throws RaWebSocketError {
        try {
            if (!data.has("serialNumber")) throw new RaWebSocketError("Bas request, no headset specified", 400);
            if (!data.has("state")) throw new RaWebSocketError("Bad request, no state specified", 400);
            // Requires a JSON object, so a null or non-object state throws JSONException and gives
            // 500.
            JSONObject state = data.getJSONObject("state");

            String serialNumber = data.getString("serialNumber");
            RaWebSocketServer server = from.getServer();
            RaWebSocket to = server.findSocket(server.getHeadsetSockets(from), new Utils.Tester<RaWebSocket>() {
                @Override
                public boolean test(RaWebSocket item) {
                    return item.getSerialNumber().equals(serialNumber);
                }
            });
            // Checked before the payload is built, so nothing is assembled for a missing headset.
            if (to == null) throw new RaWebSocketError("Not found, the specified headset not found", 404);

            // send to headset
            JSONObject payload = getPayload(from, state);
            to.send(payload.toString());
        } catch (JSONException e) {
            throw new RaWebSocketError("Internal Error", 500);
        }
    }
}
