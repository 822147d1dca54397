/*
 * Holds the user behind a socket, parsed from a JSON payload. The id must be present when the
 * object is built, while role and company are read on each call. canAccessSocket gives the
 * per-user check that WEB mode applies when the server filters sockets.
 */
package com.evravan.pilotagepwa.WebSocketServerModule;

import org.json.JSONException;
import org.json.JSONObject;

public class RaWebSocketUser {
    private int id;
    private RaWebSocket socket;
    private JSONObject payload;
    private String accessToken;
    public RaWebSocketUser (JSONObject payload, RaWebSocket socket, String accessToken) throws JSONException {
        // getInt throws JSONException when "id" is missing or not numeric, so construction fails.
        this.id = payload.getInt("id");
        this.payload = payload;
        this.socket = socket;
        this.accessToken = accessToken;
    }

    /**
     * Example: {"role":{"name":"admin"}} gives "admin"; a missing or malformed role gives null.
     */
    public String getRole () {
        try {
            return this.payload.getJSONObject("role").getString("name");
        } catch (Exception e) {
            return null;
        }
    }

    public boolean hasRole (String name) {
        String role = getRole();
        return role != null && role.equals(name);
    }

    public boolean hasRole (String[] names) {
        for (String name : names) if (hasRole(name)) return true;
        return false;
    }

    public int getId () {
        return this.id;
    }

    /**
     * Gives -1 when the company is missing, so two users without a company compare as equal in
     * canAccessSocket.
     */
    public int getCompanyID () {
        try {
            return this.payload.getJSONObject("company").getInt("id");
        } catch (Exception e) {
            return -1;
        }
    }

    public RaWebSocketServer getServer () {
        return this.socket.getServer();
    }

    /**
     * When this user's socket is a PWA, this user's own role decides. "former" matches on the same
     * user id, "admin" on the same company id, and "god" or "super_god" allows everything; a later
     * match overrides an earlier one. When this user's socket is a headset, the same rules use the
     * target socket's user's role instead. Any other socket type gives false. Example: an admin of
     * company 5 checking a socket whose user is in company 5 gets true.
     */
    public boolean canAccessSocket (RaWebSocket socket) {
        boolean output = false;
        if (this.socket.getType() == RaWebSocket.RaWebSocketType.PWA) {
            if (hasRole("former")) output = socket.getUser().getId() == getId();
            if (hasRole("admin")) output = socket.getUser().getCompanyID() == getCompanyID();
            if (hasRole(new String[]{ "super_god", "god" })) output = true;
        }
        if (this.socket.getType() == RaWebSocket.RaWebSocketType.HEADSET) {
            if (socket.getUser().hasRole("former")) output = socket.getUser().getId() == getId();
            if (socket.getUser().hasRole("admin")) output = socket.getUser().getCompanyID() == getCompanyID();
            if (socket.getUser().hasRole(new String[]{ "super_god", "god" })) output = true;
        }
        return output;
    }

    public String getAccessToken () {
        return this.accessToken;
    }

}
