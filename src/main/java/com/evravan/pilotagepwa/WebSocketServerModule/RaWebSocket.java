/*
 * Wraps one client connection of the WebSocket server and carries its id, type, user, env and last
 * known state. handleMessage records each raw message, parses it as JSON and dispatches it through
 * RaMessageHandlers, and it turns any failure into an error JSON sent back on the same connection.
 * Sockets follow each other through paired followedSocket and followerSocket lists: a socket's
 * open and close events go to its followers, which answer by sending their refreshed socket list
 * to their own client. In WEB mode each new state is also posted to the env's API host, and an
 * authorization refusal closes the socket.
 */
package com.evravan.pilotagepwa.WebSocketServerModule;

import com.evravan.pilotagepwa.Debugger.Debugger;
import com.evravan.pilotagepwa.Env;
import com.evravan.pilotagepwa.WebSocketServerModule.HTPP.HTTPRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaWebSocket {
    /**
     * Shared by all instances so that ids stay unique and increasing across the process.
     */
    private static final AtomicLong lastId = new AtomicLong();
    /**
     * Sent to peers as "from" in identification payloads and as "id" in socket lists.
     */
    public String id;
    // Changed by the server's threads while others iterate them, hence copy-on-write lists.
    protected List<RaWebSocket> followerSocket;
    protected List<RaWebSocket> followedSocket;
    private WebSocket socket;
    /**
     * Turns false on the first close, and no shown code sets it back, so close acts at most once.
     */
    private boolean isConnected = true;
    // For Socket Type Headset
    private String serialNumber;
    // For Socket Type PWA
    private String apiHost = null;
    /**
     * Key into Env.envsURL; setEnv sets it together with apiHost.
     */
    private String env = null;
    private RaWebSocketServer server;
    /**
     * Last reported state, null until setState is called.
     */
    private JSONObject state;
    /**
     * List of messages received by the socket in the last hour
     * (messages older than 1H are dropped whenever a message is received); the heartbeat reads it
     * on its own thread, hence a copy-on-write list
     */
    private List<RaSocketMessage> messages = new CopyOnWriteArrayList<>();
    /**
     * Null until setUser succeeds.
     */
    private RaWebSocketUser user;
    /**
     * Null until identification; while it is null, handleMessage refuses every message type except
     * identification.
     */
    private RaWebSocketType type;

    public RaWebSocket(RaWebSocketServer server, WebSocket connection) {
        this.followerSocket = new CopyOnWriteArrayList<>();
        this.followedSocket = new CopyOnWriteArrayList<>();
        this.socket = connection;
        // The id is the creation time in hex, e.g. 255 ms gives "ff", or one past the last id when
        // that is not before it, so sockets created in the same millisecond get ids of their own.
        this.id = Long.toHexString(lastId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
        this.server = server;
    }

    /**
     * Stamps the given object in place with this socket's id, plus serialNumber for a headset, and
     * returns that same object; it returns null only when a put throws. With org.json, a null
     * serialNumber removes the key instead of storing null.
     */
    public JSONObject getIdentificationPayload(JSONObject state) {
        try {
            state.put("from", this.id);
            if (this.type == RaWebSocketType.HEADSET) state.put("serialNumber", this.serialNumber);
        } catch (JSONException e) {
            return null;
        }

        return state;
    }

    public void handleMessage(String message) {
        // Every message is recorded before it is validated, including one that does not parse and
        // a pong, which is recorded before the early return for pongs below.
        this.messages.add(new RaSocketMessage(message, new Date()));
        // Messages are pruned only here, when a message arrives.
        this.clearMessages();

        try {
            JSONObject obj = new JSONObject(message);

            // The checks run in order: a missing type gives 400, then an unidentified socket that
            // sends anything except identification gets 401, even for a pong.
            if (!obj.has("type")) throw new RaWebSocketError("Bad Request", 400);
            if (this.type == null && !obj.getString("type").equals("identification"))
                throw new RaWebSocketError("Forbidden", 401);
            if (obj.getString("type").equals("pong")) return;
            // A RaWebSocketError from the lookup (405) or from the handler is sent as it is, while
            // malformed JSON and any other exception become a 500.
            RaMessageHandlers.getInstance().get(obj.getString("type")).handle(this, obj);

        } catch (RaWebSocketError err) {
            err.send(this);
        } catch (Exception err) {
            new RaWebSocketError("Internal Error", 500).send(this);
        }


    }

    /**
     * Posts this socket's state, with its serialNumber, to apiHost's /mdm/sync path, authenticated
     * by the user's access token. A 401 or 403 reply is treated as too many headsets: a 4001 error
     * is sent and the socket is closed. Other failures are only printed.
     */
    public void sync() {
        try {
            JSONObject body = new JSONObject();
            JSONObject state = this.getState();
            // This writes serialNumber into the stored state object itself, so it stays in
            // getState afterwards; a null state throws and is only printed.
            state.put("serialNumber", this.getSerialNumber());
            body.put("state", state);
            Hashtable<String, String> headers = HTTPRequest.getAuthHeaders("Bearer " + this.getUser().getAccessToken(), null);
            HTTPRequest.make(this.apiHost, "/mdm/sync", HTTPRequest.Methods.POST, headers, body);

        } catch (HTTPRequest.HTTPRequestError e) {
            if (e.getCode() == 403 || e.getCode() == 401) {
                new RaWebSocketError("Not authorized - To Many Headsets", 4001).send(this);
                this.close(RaWebSocketCloseReason.TOO_MANY_HEADSET);
            } else {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A send on a dropped connection closes this wrapper with EXPIRED_SOCKET instead of throwing,
     * and the message is lost.
     */
    public void send(String message) {
        try {
            this.socket.send(message);
        } catch (WebsocketNotConnectedException e) {
            this.close(RaWebSocketCloseReason.EXPIRED_SOCKET);
        }
    }

    /**
     * Same expiry handling as the String overload.
     */
    public void send(ByteBuffer buffer) {
        try {
            this.socket.send(buffer);
        } catch (WebsocketNotConnectedException e) {
            this.close(RaWebSocketCloseReason.EXPIRED_SOCKET);
        }
    }

    /**
     * Same expiry handling as the String overload.
     */
    public void send(byte[] bytes) {
        try {
            this.socket.send(bytes);
        } catch (WebsocketNotConnectedException e) {
            this.close(RaWebSocketCloseReason.EXPIRED_SOCKET);
        }

    }

    /**
     * Logs every call, repeated ones too, but acts only on the first; the library close is skipped
     * when the connection is already closing or closed.
     */
    public void close(RaWebSocketCloseReason reason) {
        Debugger.d("RaWebSocket", "Closing socket " + this.id + " for reason " + reason);
        if (!this.isConnected) return;
        this.isConnected = false;
        if (!this.socket.isClosed() && !this.socket.isClosing()) this.socket.close();
    }

    /**
     * False once close has been called, even while the underlying connection is still finishing
     * its close.
     */
    public boolean isAlive() {
        return this.isConnected && this.socket.isOpen();
    }

    public RaWebSocketType getType() {
        return this.type;
    }

    public void setType(RaWebSocketType socketType) {
        this.type = socketType;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public RaWebSocketServer getServer() {
        return this.server;
    }

    public WebSocket getConnection() {
        return this.socket;
    }

    public void setState(JSONObject state) {
        this.state = state;
        // In WEB mode every state update is pushed to the API through sync, on the calling thread.
        if (this.getServer().mode == RaWebSocketServer.RaWebSocketServerMode.WEB) {
            this.sync();
        }
    }

    public JSONObject getState() {
        return this.state;
    }

    /**
     * Declared to throw so that a subclass can refuse a user, as RaWebSocketDebug does.
     */
    public void setUser(RaWebSocketUser user) throws RaWebSocketError {
        this.user = user;
    }

    public RaWebSocketUser getUser() {
        return this.user;
    }

    public String getEnv() {
        return this.env;
    }

    public void setEnv(String env) {
        // apiHost is looked up from the env here, so it always follows the last env set.
        this.apiHost = Env.envsURL.get(env);
        this.env = env;
    }

    /**
     * A message stamped exactly at from is included, so a pong in the ping's millisecond counts.
     */
    public ArrayList<RaSocketMessage> getMessages(Date from) {
        // Builds a new list so the caller keeps its result even after clearMessages replaces the
        // field. For example, messages stamped at 1000 ms and 5000 ms with from at 5000 ms give
        // only the second.
        ArrayList<RaSocketMessage> messages = new ArrayList<>();
        for (RaSocketMessage m : this.messages) {
            if (!m.isBefore(from)) {
                messages.add(m);
            }
        }

        return messages;
    }

    /**
     * Keeps the messages stamped within the last 3,600,000 ms (one hour) and swaps in a new list
     * rather than removing entries in place.
     */
    public void clearMessages() {
        Date limit = new Date(System.currentTimeMillis() - 3_600_000);
        ArrayList<RaSocketMessage> newList = new ArrayList<>();
        for (RaSocketMessage m : this.messages) {
            if (!m.isBefore(limit)) {
                newList.add(m);
            }
        }
        this.messages = new CopyOnWriteArrayList<>(newList);

    }

    /**
     * Makes this socket follow subscriber. Both lists are updated together so that subscriber's
     * open and close events reach this socket. Outside WEB mode every pair is linked with no env
     * or access check.
     */
    public void subscribeIfAccessSocket(RaWebSocket subscriber) {
        // In web mode, only follow sockets of the same env that the user can access.
        if (this.getServer().mode == RaWebSocketServer.RaWebSocketServerMode.WEB) {
            if (!subscriber.getEnv().equals(this.getEnv())) return;
            if (!this.getUser().canAccessSocket(subscriber)) return;
        }
        this.followedSocket.add(subscriber);
        subscriber.followerSocket.add(this);
    }

    /**
     * A copy, so the caller can iterate or change it without touching the live list.
     */
    public ArrayList<RaWebSocket> getFollowerSocket() {
        return new ArrayList<>(this.followerSocket);
    }

    /**
     * Tells each follower that this socket opened, then sends this socket's own client its
     * followed list with the event "init".
     */
    public void onOpen() {
        for (RaWebSocket s : this.followerSocket) {
            s.handleSubscriptionEvent("open", this);
        }
        sendUpdateSocketList("init", null);
    }

    /**
     * Followers are told first, and each one drops this socket from its lists; only after that is
     * this socket's follower list cleared, while followedSocket is left as it is.
     */
    public void onClose() {
        for (RaWebSocket s : this.followerSocket) {
            s.handleSubscriptionEvent("close", this);
        }

        this.followerSocket.clear();
    }

    /**
     * Only "open" and "close" are acted on. On close, the closed socket is removed from both lists
     * before the refreshed list is sent, so it no longer appears in it.
     */
    public void handleSubscriptionEvent(String event, RaWebSocket raWebSocket) {

        if (event.equals("close")) {
            this.followedSocket.remove(raWebSocket);
            if (this.followerSocket.contains(raWebSocket)) {
                this.followerSocket.remove(raWebSocket);
            }
            sendUpdateSocketList(event, raWebSocket);
        }
        if (event.equals("open")) {
            sendUpdateSocketList(event, raWebSocket);
        }
    }

    public void sendUpdateSocketList(String event, RaWebSocket raWebSocket) {
        if (this.type == RaWebSocketType.DEBUG) return; // Debugger handle it by itself

        // A headset gets its followed sockets as PWAsUpdate with their ids. Any other type,
        // including a PWA or a socket with no type yet, gets headsetUpdate with each socket's
        // serialNumber and state. The event argument does not shape the message; the whole current
        // list is always sent.
        String eventToSend = (this.type == RaWebSocketType.HEADSET) ? "PWAsUpdate" : "headsetUpdate";
        String messageKey = (this.type == RaWebSocketType.HEADSET) ? "PWAs" : "headsets";
        try {
            JSONObject socketUpdateObject = new JSONObject();
            socketUpdateObject.put("type", eventToSend);

            JSONArray array = new JSONArray();
            for (RaWebSocket s : this.followedSocket) {
                JSONObject socketInfo = new JSONObject();
                if (eventToSend.equals("PWAsUpdate")) {
                    socketInfo.put("id", s.id);
                } else if (eventToSend.equals("headsetUpdate")) {
                    socketInfo.put("serialNumber", s.getSerialNumber());
                    socketInfo.put("state", s.getState());

                }
                array.put(socketInfo);
            }
            socketUpdateObject.put(messageKey, array);
            this.send(socketUpdateObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a new RaWebSocketDebug on the same connection, with a fresh id, empty lists and no
     * user, env or state; nothing is copied from this socket.
     */
    public RaWebSocketDebug transformToDebugSocket() {
        return new RaWebSocketDebug(this.getServer(), this.getConnection());
    }


    public enum RaWebSocketCloseReason {
        TOO_MANY_HEADSET,
        ERROR,
        HEARTBEAT_TIMEOUT,
        EXPIRED_SOCKET
    }

    public enum RaWebSocketType {
        PWA,
        HEADSET,
        DEBUG
    }

    /**
     * Raw message text paired with its receipt time. equals(String) compares the content only and
     * overloads Object.equals rather than overriding it.
     */
    public static class RaSocketMessage {
        private final String content;
        private final Date date;

        public RaSocketMessage(String content, Date date) {
            this.content = content;
            this.date = date;
        }

        public boolean equals(String content) {
            return this.content.equals(content);
        }

        public boolean isAfter(Date date) {
            return this.date.after(date);
        }

        /**
         * Strict comparison: equal times give false for both isBefore and isAfter.
         */
        public boolean isBefore(Date date) {
            return this.date.before(date);
        }
    }
}
