/*
 * Creates the UDP service under Robolectric and sends it datagrams over loopback, judging success
 * only by the lines its broadcaster logs under one tag. The helper resends a message every 100 ms
 * for up to 100 rounds until the expected text appears. The second test destroys one service and
 * at once creates another, then waits two timeouts before checking that replies are still heard.
 */
package com.evravan.pilotagepwa;

import static org.junit.Assert.assertTrue;

import com.evravan.pilotagepwa.UDPServer.UDPServerService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UDPServerTest {

    /** Sends the datagram until the broadcaster, which listens in windows, logs the line. */
    private static boolean answer(String message, String logged) throws Exception {
        byte[] data = message.getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int i = 0; i < 100; i++) {
                // Resent each round, as a datagram that arrives outside a listen window may never
                // be read.
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), Env.UDPPort));
                Thread.sleep(100);
                if (ShadowLog.getLogsForTag("UDPBroadcastThread").stream().anyMatch(log -> log.msg.contains(logged))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void repliesOnTheDiscoveryPortAreLogged() throws Exception {
        ServiceController<UDPServerService> service = Robolectric.buildService(UDPServerService.class).create();
        try {
            // A message in the detection form must be logged as a new device, and any other text
            // as an unknown message.
            assertTrue(answer("reality_academy_detection:Quest-1", "new device detected"));
            assertTrue(answer("hello", "received unknown message"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void aBroadcasterRestartedAtOnceStillHearsReplies() throws Exception {
        // as on a network change: the stopped thread still holds the port for its listen window
        ServiceController<UDPServerService> stopped = Robolectric.buildService(UDPServerService.class).create();
        // Lets the first service get running before it is destroyed.
        Thread.sleep(500);
        stopped.destroy();
        ServiceController<UDPServerService> service = Robolectric.buildService(UDPServerService.class).create();
        try {
            // Two timeouts leave time for the stopped thread's listen window to end.
            Thread.sleep(2 * Env.UDPTimeout);
            assertTrue(answer("reality_academy_detection:Quest-1", "new device detected"));
        } finally {
            service.destroy();
        }
    }
}
