/*
 * Checks the WebSocket server in its default mode through WsClient sockets on loopback, with a
 * fresh service for each test. Clients identify themselves in the query: env and type are
 * required, and a headset also gives a serialNumber. The tests cover rebinding after a restart,
 * and the headsetUpdate and PWAsUpdate lists each side receives. They also cover relayed
 * signalling and state, error codes for bad messages, the debug socket's feed, and the heartbeat
 * that closes silent sockets.
 */
package com.evravan.pilotagepwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketServerService;
import com.evravan.pilotagepwa.WebSocketServerModule.libs.HeartBeatThread;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WebSocketServerTest {
    private static final String PWA = "env=local&type=pwa";
    /**
     * All tests use H1, so a second connection with this query counts as the same headset.
     */
    private static final String HEADSET = "env=local&type=headset&serialNumber=H1";
    private ServiceController<RaWebSocketServerService> service;

    @Before
    public void startServer() throws InterruptedException {
        service = WsClient.startServer();
    }

    @After
    public void stopServer() {
        service.destroy();
    }

    @Test
    public void serviceBindsItsPortAgainAfterARestart() throws Exception {
        WsClient pwa = WsClient.connect(PWA);
        assertEquals("headsetUpdate", pwa.next().getString("type"));
        service.destroy();
        // Destroying the service must also close the sockets already open.
        assertTrue(pwa.awaitClose());

        service = WsClient.startServer();
        assertEquals("headsetUpdate", WsClient.connect(PWA).next().getString("type"));
    }

    @Test
    public void pwasAndHeadsetsFollowEachOther() throws Exception {
        WsClient pwa = WsClient.connect(PWA);
        // On connecting, a PWA first receives the headset list, empty here because no headset is
        // connected.
        assertEquals("{\"type\":\"headsetUpdate\",\"headsets\":[]}", pwa.next().toString());

        WsClient headset = WsClient.connect(HEADSET);
        assertEquals("H1", pwa.next().getJSONArray("headsets").getJSONObject(0).getString("serialNumber"));
        JSONObject pwas = headset.next();
        assertEquals("PWAsUpdate", pwas.getString("type"));
        assertEquals(1, pwas.getJSONArray("PWAs").length());

        headset.close();
        // When the headset closes, the PWA is sent the list again, now empty.
        assertEquals("{\"type\":\"headsetUpdate\",\"headsets\":[]}", pwa.next().toString());
    }

    @Test
    public void badIdentificationClosesTheConnection() throws Exception {
        // null gives a URI with no query at all; each other query lacks or spoils one required
        // part: env, a known env, a known type, or a headset's serial number.
        for (String query : new String[]{"type=pwa", "env=moon&type=pwa", "env=local&type=tv", "env=local&type=headset", null}) {
            assertTrue(query, WsClient.connect(query).awaitClose());
        }
    }

    @Test
    public void socketsOpenedAtOnceGetTheirOwnIds() throws Exception {
        List<WsClient> pwas = new ArrayList<>();
        // All eight are built, then connected without blocking, then read, so their handshakes
        // overlap; eight distinct ids in the headset's list show that no id is handed out twice
        // under that overlap.
        for (int i = 0; i < 8; i++) pwas.add(new WsClient(PWA));
        for (WsClient pwa : pwas) pwa.connect();
        for (WsClient pwa : pwas) pwa.next();

        JSONArray listed = WsClient.connect(HEADSET).next().getJSONArray("PWAs");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < listed.length(); i++) ids.add(listed.getJSONObject(i).getString("id"));
        assertEquals(8, ids.size());
    }

    @Test
    public void aSecondHeadsetWithTheSameSerialNumberClosesTheFirst() throws Exception {
        WsClient first = WsClient.connect(HEADSET);
        WsClient second = WsClient.connect(HEADSET);
        assertTrue(first.awaitClose());
        assertEquals("PWAsUpdate", second.next().getString("type"));
        assertTrue(second.isOpen());
    }

    @Test
    public void signallingIsRelayedBetweenPwaAndHeadset() throws Exception {
        WsClient pwa = WsClient.connect(PWA);
        pwa.next();
        WsClient headset = WsClient.connect(HEADSET);
        String pwaId = headset.next().getJSONArray("PWAs").getJSONObject(0).getString("id");
        // Drains the headsetUpdate the PWA received when the headset joined, so the next read is
        // the relayed reply.
        pwa.next();

        // Each pair is a message type and the field holding its payload; a PWA addresses the
        // headset by serialNumber and the copy arrives with from set to the PWA's id, while the
        // headset addresses a PWA by to and its copy arrives with the headset's serialNumber.
        String[][] kinds = {{"offer", "offer"}, {"answerOffer", "answer"}, {"iceCandidate", "candidate"}};
        for (String[] kind : kinds) {
            pwa.send("{\"type\":\"" + kind[0] + "\",\"serialNumber\":\"H1\",\"" + kind[1] + "\":{\"sdp\":\"p\"}}");
            JSONObject toHeadset = headset.next();
            assertEquals(kind[0], toHeadset.getString("type"));
            assertEquals("p", toHeadset.getJSONObject(kind[1]).getString("sdp"));
            assertEquals(pwaId, toHeadset.getString("from"));

            headset.send("{\"type\":\"" + kind[0] + "\",\"to\":\"" + pwaId + "\",\"" + kind[1] + "\":{\"sdp\":\"h\"}}");
            JSONObject toPwa = pwa.next();
            assertEquals(kind[0], toPwa.getString("type"));
            assertEquals("h", toPwa.getJSONObject(kind[1]).getString("sdp"));
            assertEquals("H1", toPwa.getString("serialNumber"));
        }

        headset.send("{\"type\":\"state\",\"state\":{\"battery\":50}}");
        assertEquals(50, pwa.next().getJSONObject("state").getInt("battery"));
        WsClient latePwa = WsClient.connect(PWA);
        // The headset's last state is kept by the server and included in the list a later PWA
        // receives.
        assertEquals(50, latePwa.next().getJSONArray("headsets").getJSONObject(0).getJSONObject("state").getInt("battery"));

        pwa.send("{\"type\":\"saveState\",\"serialNumber\":\"H1\",\"state\":{\"step\":3}}");
        // Skips the PWAsUpdate the headset receives when latePwa connects.
        assertEquals(3, headset.next("saveState").getJSONObject("state").getInt("step"));
        pwa.send("{\"type\":\"startFormation\",\"serialNumber\":\"H1\",\"formation_id\":\"12\",\"modules_ids\":[4]}");
        JSONObject start = headset.next();
        // The id was sent as the string "12"; org.json's getInt also parses numeric strings, so
        // this passes whether it is relayed as text or as a number.
        assertEquals(12, start.getInt("formation_id"));
        assertEquals(4, start.getJSONArray("modules_ids").getInt(0));
        headset.send("{\"type\":\"formationState\",\"to\":\"" + pwaId + "\",\"state\":{\"step\":4}}");
        assertEquals(4, pwa.next().getJSONObject("state").getInt("step"));
        pwa.send("{\"type\":\"goBackToHub\",\"serialNumber\":\"H1\",\"data\":{\"why\":\"end\"}}");
        JSONObject back = headset.next();
        assertEquals("goBackToHub", back.getString("type"));
        assertEquals("end", back.getJSONObject("data").getString("why"));
    }

    @Test
    public void badMessagesGetErrorReplies() throws Exception {
        WsClient pwa = WsClient.connect(PWA);
        pwa.next();
        WsClient.connect(HEADSET);
        pwa.next();

        // A pong gets no reply, so the next message read must be the 400 for the offer without an
        // offer field.
        pwa.send("{\"type\":\"pong\"}");
        pwa.send("{\"type\":\"offer\",\"serialNumber\":\"H1\"}");
        assertEquals("{\"error\":true,\"message\":\"Bad request, no offer found\",\"code\":400}", pwa.next().toString());
        pwa.send("{\"type\":\"offer\",\"serialNumber\":\"H2\",\"offer\":{}}");
        assertEquals(404, pwa.next().getInt("code"));
        pwa.send("{\"type\":\"dance\"}");
        assertEquals(405, pwa.next().getInt("code"));
        pwa.send("{");
        // Text that is not JSON gets a 500, and none of these errors closes the socket.
        assertEquals(500, pwa.next().getInt("code"));
        assertTrue(pwa.isOpen());
    }

    @Test
    public void debugSocketReceivesLogLinesAndSocketListings() throws Exception {
        WsClient debug = WsClient.connect("env=local&type=debug");
        // Reads by type because debug lines and socket listings arrive interleaved.
        assertEquals(0, debug.next("updateSockets").getInt("socketsCount"));

        WsClient.connect(PWA);
        JSONObject line = debug.next("debug");
        assertEquals("WebsocketServer", line.getString("tag"));
        assertTrue(line.getString("message").startsWith("[WS] new websocket connection"));
        JSONObject listing = debug.next("updateSockets");
        assertEquals(1, listing.getInt("socketsCount"));
        assertEquals("PWA", listing.getJSONArray("sockets").getJSONObject(0).getString("type"));

        debug.close();
        assertTrue(debug.awaitClose());
        assertEquals("headsetUpdate", WsClient.connect(PWA).next().getString("type"));
    }

    @Test
    public void heartbeatClosesSocketsThatDoNotAnswer() throws Exception {
        service.destroy();
        // The shorter interval is set before the restart so the new server uses it; finally
        // restores it, since Env is shared with other tests.
        Env.HeartBeatInterval = 300;
        try {
            service = WsClient.startServer();
            WsClient silent = WsClient.connect(PWA);
            WsClient answering = WsClient.connect(PWA);
            answering.answersPings = true;
            assertTrue(silent.awaitClose());
            assertFalse(answering.closed.await(1500, TimeUnit.MILLISECONDS));

            service.destroy();
            Thread.sleep(500);
            // After the service is destroyed, no HeartBeatThread may still be alive.
            assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread instanceof HeartBeatThread && thread.isAlive()));
        } finally {
            Env.HeartBeatInterval = 10000;
        }
    }
}
