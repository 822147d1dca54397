/*
 * Tells one headset, named by "serialNumber", to start a formation by sending it a
 * "startFormation" message. The message is built from the incoming data: "formation_id" is
 * required and copied as an int, and "modules_ids" and "settings" are copied when present. The
 * sender's identification is added, and the headset is searched in the list the server returns for
 * this sender.
 */
package com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers;

import com.evravan.pilotagepwa.Utils;
import com.evravan.pilotagepwa.WebSocketServerModule.RaMessageHandlers;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocket;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketError;

import org.json.JSONException;
import org.json.JSONObject;

public class StartFormationHandler implements RaMessageHandlers.MessageHandler {
    private JSONObject getPayload(RaWebSocket from, JSONObject confData) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", "startFormation");
        // formation_id must convert to an int, or JSONException reaches handle and becomes a 500.
        payload.put("formation_id", confData.getInt("formation_id"));

        // An optional field of the wrong type is caught and printed, and the message goes out
        // without it instead of failing.
        if (confData.has("modules_ids")) {
            try {
                payload.put("modules_ids", confData.getJSONArray("modules_ids"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if (confData.has("settings")) {
            try {
                payload.put("settings", confData.getJSONObject("settings"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Identification is added last, after all formation fields are set.
        payload = from.getIdentificationPayload(payload);
        return payload;
    }

    @Override
    public void handle(RaWebSocket from, JSONObject data) throws RaWebSocketError {
        try {
            if (!data.has("serialNumber")) throw new RaWebSocketError("Bad request, no headset is specified", 400);
            if (!data.has("formation_id")) throw new RaWebSocketError("Bad request, no formation is specified", 400);
            String serialNumber = data.getString("serialNumber");

            // Built before the lookup, so a bad formation_id gives 500 even when the headset is
            // absent.
            JSONObject payload = getPayload(from, data);
            RaWebSocket to = from.getServer().findSocket(from.getServer().getHeadsetSockets(from), new Utils.Tester<RaWebSocket>() {
                @Override
                public boolean test(RaWebSocket item) {
                    return item.getSerialNumber().equals(serialNumber);
                }
            });
            // Raised after the payload is already built; only the send is skipped.
            if (to == null) throw new RaWebSocketError("Not found, the specified headset not found", 404);

            // send to headset
            to.send(payload.toString());
        } catch (JSONException e) {
            throw new RaWebSocketError("Internal Error", 500);
        }
    }
}
