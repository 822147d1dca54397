/*
 * Records a headset's state on its socket and broadcasts it to others. The state is stored with
 * setState, wrapped in a "state" message with the sender's identification, and handed to the
 * server's broadcast together with the sender's follower socket.
 */
package com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers;

import com.evravan.pilotagepwa.WebSocketServerModule.RaMessageHandlers;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocket;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketError;

import org.json.JSONException;
import org.json.JSONObject;

public class StateOfferHandler implements RaMessageHandlers.MessageHandler {

    private JSONObject getPayload(RaWebSocket from, JSONObject state) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", "state");
        payload.put("state", state);

        payload = from.getIdentificationPayload(payload);
        return payload;
    }

    @Override
    public void handle(RaWebSocket from, JSONObject data) throws RaWebSocketError {
        try {
            // Non-headset senders are ignored with no error, so nothing is stored or broadcast.
            if (from.getType() != RaWebSocket.RaWebSocketType.HEADSET) return;
            if (!data.has("state")) throw new RaWebSocketError("Bad request no sate defined", 400);

            JSONObject state = data.getJSONObject("state");
            // Stored before the message is built, so the socket keeps the new state even if
            // building or broadcasting fails afterwards.
            from.setState(state);
            from.getServer().broadcast(getPayload(from, state).toString(), from.getFollowerSocket());
        } catch (JSONException e) {
            throw new RaWebSocketError("Internal Error", 500);
        }
    }
}
