/*
 * Routes incoming WebSocket messages to a handler object by their "type" string. A lazily built
 * singleton holds one shared handler for each known type. An unknown type falls back to a
 * DefaultMessageHandler when that handler claims it; otherwise a 405 RaWebSocketError is thrown,
 * which RaWebSocket.handleMessage sends back to the client. Each handler receives the socket and
 * the parsed JSON.
 */
package com.evravan.pilotagepwa.WebSocketServerModule;

import com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers.AnswerOfferHandler;
import com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers.DefaultMessageHandler;
import com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers.FormationStateHandler;
import com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers.IceCandidatesHandler;
import com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers.OfferHandler;
import com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers.SaveStateHandler;
import com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers.StartFormationHandler;
import com.evravan.pilotagepwa.WebSocketServerModule.MessageHandlers.StateOfferHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RaMessageHandlers {

    /**
     * Handlers are created once and shared by every socket, so any state a handler holds is shared
     * too.
     */
    private final Map<String, MessageHandler> handlers;

    private static RaMessageHandlers instance = null;

    private RaMessageHandlers() {
        this.handlers = new HashMap<>();
        this.handlers.put("offer", new OfferHandler());
        this.handlers.put("answerOffer", new AnswerOfferHandler());
        this.handlers.put("state", new StateOfferHandler());
        this.handlers.put("iceCandidate", new IceCandidatesHandler());
        this.handlers.put("saveState", new SaveStateHandler());
        this.handlers.put("startFormation", new StartFormationHandler());
        this.handlers.put("formationState", new FormationStateHandler());
    }

    public static RaMessageHandlers getInstance() {
        if (instance == null) instance = new RaMessageHandlers();
        return instance;
    }

    /**
     * The lookup is an exact, case-sensitive match; any string not among the seven keys goes on to
     * the default handler check.
     */
    public MessageHandler get(String type) throws RaWebSocketError {

        MessageHandler handler = this.handlers.get(type);
        if (handler == null) {
            // A fresh DefaultMessageHandler is built for each unmapped type rather than cached.
            DefaultMessageHandler defaultHandler = new DefaultMessageHandler();
            if (defaultHandler.supportsMessage(type)) {
                return defaultHandler;
            } else {
                // 405 follows the HTTP Method Not Allowed code.
                throw new RaWebSocketError("Method not supported", 405);
            }
        }

        return handler;
    }

    /**
     * An implementation may throw RaWebSocketError to have its error JSON sent to the sender.
     */
    public interface MessageHandler {
        void handle(RaWebSocket instance, JSONObject obj) throws RaWebSocketError;
    }
}
