/*
 * WebSocket client for the tests that connects to the server's port on loopback with a query
 * string. It queues each text message in order and counts down a latch when closed. Static helpers
 * create the server service and poll a TCP port until it accepts connections. Each read waits up
 * to five seconds and fails the test with "no message". With answersPings set, exact ping messages
 * are answered with pong and kept out of the queue.
 */
package com.evravan.pilotagepwa;

import static org.junit.Assert.assertNotNull;

import com.evravan.pilotagepwa.Debugger.Debugger;
import com.evravan.pilotagepwa.WebSocketServerModule.RaWebSocketServerService;

import java.net.Socket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Test client of the app's WebSocket server on loopback; it queues what it receives.
 */
public class WsClient extends WebSocketClient {
    final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    final CountDownLatch closed = new CountDownLatch(1);
    boolean answersPings = false;

    WsClient(String query) {
        // A null query gives a URI with no "?" at all, unlike an empty one.
        super(URI.create("ws://127.0.0.1:" + Env.WebsocketPort + "/" + (query == null ? "" : "?" + query)));
    }

    /** Creates the service as Android would and waits until its port accepts connections. */
    static ServiceController<RaWebSocketServerService> startServer() throws InterruptedException {
        Env.setUp();
        Debugger.getInstance();
        ServiceController<RaWebSocketServerService> service = Robolectric.buildService(RaWebSocketServerService.class).create();
        // The service's create returning does not show that the port is bound, so it is polled.
        awaitPort(Env.WebsocketPort);
        return service;
    }

    static void awaitPort(int port) throws InterruptedException {
        // Up to 200 attempts 50 ms apart, about ten seconds.
        for (int i = 0; i < 200; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("nothing listens on port " + port);
    }

    static WsClient connect(String query) throws InterruptedException {
        WsClient client = new WsClient(query);
        // A failed or timed-out connect is not reported here; tests see it through next or
        // awaitClose.
        client.connectBlocking(5, TimeUnit.SECONDS);
        // lets the server identify this socket before the next one connects
        Thread.sleep(3);
        return client;
    }

    JSONObject next() throws Exception {
        String message = messages.poll(5, TimeUnit.SECONDS);
        assertNotNull("no message", message);
        return new JSONObject(message);
    }

    /** Skips the messages of other types, such as debug lines. */
    JSONObject next(String type) throws Exception {
        JSONObject message = next();
        // Recurses once for each skipped message, and each read still waits up to five seconds, so
        // a type that never arrives fails on "no message".
        return message.optString("type").equals(type) ? message : next(type);
    }

    boolean awaitClose() throws InterruptedException {
        return closed.await(5, TimeUnit.SECONDS);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
        // Only this exact compact text counts as a ping; any other text is queued.
        if (answersPings && message.equals("{\"type\":\"ping\"}")) send("{\"type\":\"pong\"}");
        else messages.add(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        closed.countDown();
    }

    @Override
    public void onError(Exception ex) {
    }
}
