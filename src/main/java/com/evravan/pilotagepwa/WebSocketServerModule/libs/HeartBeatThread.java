/*
 * Runs a background heartbeat loop over the server's sockets: each round waits one interval, pings
 * every live socket through Utils.BatchExecutor with TestSockets, waits another interval, then
 * closes with HEARTBEAT_TIMEOUT each socket with no pong since the round began. The lastSent
 * timestamp links sending and checking, and the loop ends only on interrupt or an escaping
 * JSONException.
 */
package com.evravan.pilotagepwa.WebSocketServerModule.libs;

import com.evravan.pilotagepwa.Utils;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocket;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatThread extends Thread implements Runnable {
    /**
     * Pause in milliseconds after each ping and at the end of each round; static, so TestSockets
     * reads it too.
     */
    static int batchCooldown = 250;
    private final RaWebSocketServer server;
    private final boolean running;
    private final int interval;
    private String TAG = "HeartBeatThread";
    /**
     * Start of the current ping round; hasResponded only looks at messages received after it.
     */
    private Date lastSent = new Date();

    public HeartBeatThread(RaWebSocketServer server, int interval) {
        this.running = true;
        this.server = server;
        this.interval = interval;
    }

    private static class TestSockets implements Utils.BatchExecutor.Executor<RaWebSocket> {

        private JSONObject getPingPayload() throws JSONException {
            JSONObject payload = new JSONObject();
            payload.put("type", "ping");

            return payload;
        }

        @Override
        public void execute(List<RaWebSocket> batch) {
            try {
                for (RaWebSocket socket : batch) {
                    try {
                        // Dead sockets are skipped, and a failed send is only logged, so the rest
                        // of the batch is still pinged and paused after.
                        if (socket.isAlive())
                            socket.send(getPingPayload().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("[WS HEARTBEAT] error while sending ping to socket, it may close during the iteration");
                    }
                    Thread.sleep(HeartBeatThread.batchCooldown);
                }
            } catch (InterruptedException e) {
                // keep the interrupt for run, which ends on it
                Thread.currentThread().interrupt();
            }
        }
    }

    private ArrayList<RaWebSocket> getSockets() {
        return this.server.getSockets();
    }

    public void run() {
        System.out.println("[WS HEARTBEAT] Heartbeat thread started");

        while (true) {
            try {
                ArrayList<RaWebSocket> socketsToCheck = this.getSockets();

                System.out.println("[WS HEARTBEAT] starting iteration : " + socketsToCheck.size() + " sockets");

                // With no sockets the round is skipped after one interval and the list is fetched
                // again, so new connections are picked up.
                if (socketsToCheck.size() == 0) {
                    Thread.sleep(this.interval);

                    continue;
                }

                Thread.sleep(this.interval);

                // Stamped before any ping goes out, so a pong arriving while later sockets are
                // still being pinged still counts.
                this.lastSent = new Date();

                // send pings
                System.out.println("[WS HEARTBEAT] sending ping messages ...");

                Utils.BatchExecutor.execute(socketsToCheck, new TestSockets(), 2);

                // check if they responded
                System.out.println("[WS HEARTBEAT] waiting for pong ...");
                // With an interval of 5000, a round takes at least 5000 + 5000 + 250 ms plus the
                // pauses inside TestSockets.
                Thread.sleep(this.interval);

                int closedSockets = 0;
                // Only the list taken at the start of the round is checked; sockets that joined
                // since wait for the next round.
                for (RaWebSocket socket : socketsToCheck) {
                    if (!hasResponded(socket)) {
                        socket.close(RaWebSocket.RaWebSocketCloseReason.HEARTBEAT_TIMEOUT);

                        closedSockets++;
                    }
                }

                System.out.println("[WS HEARTBEAT] ending iteration : closed " + closedSockets + " sockets");

                Thread.sleep(batchCooldown);

            } catch (InterruptedException e) {
                // interrupted when the server stops
                return;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Compares each message returned by ws.getMessages for the time since lastSent with the
     * serialized pong payload; no messages gives false.
     */
    public boolean hasResponded(RaWebSocket ws) throws JSONException {
        ArrayList<RaWebSocket.RaSocketMessage> listMessages = ws.getMessages(this.lastSent);

        for (RaWebSocket.RaSocketMessage m : listMessages) {
            if (m.equals(this.getPongPayload().toString())) {
                return true;
            }
        }
        return false;
    }

    private JSONObject getPongPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", "pong");

        return payload;
    }
}
