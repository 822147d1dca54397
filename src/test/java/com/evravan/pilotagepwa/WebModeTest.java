/*
 * Runs the WebSocket server in WEB mode against an API server started as a separate Java process
 * on port 4173. In this mode a client's rights follow the accessToken in its query. The process is
 * started once for the class, and the tests wait until its port accepts connections. Each test
 * sets Env.serverMode to WEB before the service is built and back to LAN after it is destroyed,
 * because the mode is static and shared with the other test classes. The tests check which tokens
 * may connect, follow headsets and send them offers, open debug sockets, and how many headsets a
 * company may keep.
 */
package com.evravan.pilotagepwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketServer;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketServerService;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** WEB mode against the API stand-in of stubs/, run as its own process on localhost:4173. */
@RunWith(RobolectricTestRunner.class)
public class WebModeTest {
    private static Process api;
    private ServiceController<RaWebSocketServerService> service;

    @BeforeClass
    public static void startApi() throws Exception {
        // Runs the source file with the same java binary as the tests, and inheritIO puts the
        // server's output alongside theirs.
        api = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java").inheritIO().start();
        WsClient.awaitPort(4173);
    }

    @AfterClass
    public static void stopApi() {
        api.destroy();
    }

    @Before
    public void startServer() throws InterruptedException {
        // Set before the service is built, so WEB mode is in force from its start.
        Env.serverMode = RaWebSocketServer.RaWebSocketServerMode.WEB;
        service = WsClient.startServer();
    }

    @After
    public void stopServer() {
        service.destroy();
        // Runs even when a test fails, so a WEB setting never carries into another test.
        Env.serverMode = RaWebSocketServer.RaWebSocketServerMode.LAN;
    }

    @Test
    public void rolesDecideWhoFollowsAndReachesWhom() throws Exception {
        WsClient admin = WsClient.connect("env=local&type=pwa&accessToken=admin-7");
        assertEquals(0, admin.next().getJSONArray("headsets").length());
        WsClient former = WsClient.connect("env=local&type=pwa&accessToken=former-8");
        assertEquals(0, former.next().getJSONArray("headsets").length());

        WsClient headset = WsClient.connect("env=local&type=headset&serialNumber=W1&accessToken=headset-7");
        assertEquals(1, headset.next().getJSONArray("PWAs").length());
        assertEquals("W1", admin.next().getJSONArray("headsets").getJSONObject(0).getString("serialNumber"));

        admin.send("{\"type\":\"offer\",\"serialNumber\":\"W1\",\"offer\":{\"sdp\":\"a\"}}");
        assertEquals("a", headset.next().getJSONObject("offer").getString("sdp"));
        former.send("{\"type\":\"offer\",\"serialNumber\":\"W1\",\"offer\":{\"sdp\":\"f\"}}");
        // An admin token can send offers to a headset, while the former user's token gets 404, as
        // if the headset were not there.
        assertEquals(404, former.next().getInt("code"));
    }

    @Test
    public void withoutAKnownTokenTheConnectionIsClosed() throws Exception {
        assertTrue(WsClient.connect("env=local&type=pwa&accessToken=nobody").awaitClose());
        assertTrue(WsClient.connect("env=local&type=pwa").awaitClose());

        WsClient headset = WsClient.connect("env=local&type=headset&serialNumber=W5&accessToken=headset-7");
        headset.next();
        // A second headset with the same serial number but an unknown token is closed without
        // displacing the first, which must stay open for at least 500 ms.
        assertTrue(WsClient.connect("env=local&type=headset&serialNumber=W5&accessToken=nobody").awaitClose());
        assertFalse(headset.closed.await(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void debugSocketsNeedAGodUser() throws Exception {
        WsClient refused = WsClient.connect("env=local&type=debug&accessToken=admin-7");
        assertTrue(refused.awaitClose());
        assertTrue(refused.messages.isEmpty());
        WsClient god = WsClient.connect("env=local&type=debug&accessToken=god-1");
        assertEquals(0, god.next("updateSockets").getInt("socketsCount"));
        assertTrue(god.isOpen());
    }

    @Test
    public void aHeadsetPastItsCompanyLimitIsClosed() throws Exception {
        WsClient first = WsClient.connect("env=local&type=headset&serialNumber=W2&accessToken=headset-7");
        first.next();
        first.send("{\"type\":\"state\",\"state\":{\"battery\":80}}");
        WsClient second = WsClient.connect("env=local&type=headset&serialNumber=W3&accessToken=headset-7");
        second.next();
        second.send("{\"type\":\"state\",\"state\":{\"battery\":60}}");

        assertEquals("{\"error\":true,\"message\":\"Not authorized - To Many Headsets\",\"code\":4001}", second.next().toString());
        assertTrue(second.awaitClose());
        assertTrue(first.isOpen());
    }
}
