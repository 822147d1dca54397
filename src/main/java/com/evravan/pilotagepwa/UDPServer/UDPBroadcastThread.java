/*
 * Announces the device on the local network in rounds: each round broadcasts a fixed UDP payload
 * to PORT, then listens on PORT for about TIMEOUT milliseconds and logs whether each reply starts
 * with the detection marker. start and interrupt set and clear a volatile flag that run checks
 * only between rounds, so a stop takes effect once the current listening window has ended. The
 * broadcast target comes from scanning non-loopback interfaces for a broadcast address. Any
 * IOException other than a receive timeout ends the thread.
 */
package com.evravan.pilotagepwa.UDPServer;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

public class UDPBroadcastThread extends Thread implements Runnable {

    private static final String TAG = "UDPBroadcastThread";

    /**
     * Volatile so that a flag written by start or interrupt on the caller's thread is seen by run.
     */
    private volatile boolean IS_RUNNING = false;

    /**
     * PORT is both the broadcast destination and the local port the replies are read on.
     */
    private final int PORT;
    /**
     * Length in milliseconds of the listening window that follows each broadcast.
     */
    private final int TIMEOUT;

    /**
     * Payload broadcast each round; replies are matched against MESSAGE_DETECTED instead.
     */
    private static final String MESSAGE_TO_DETECT = "829374920283";
    private static final String MESSAGE_DETECTED = "reality_academy_detection";

    public UDPBroadcastThread(int PORT, int TIMEOUT) {
        this.PORT = PORT;
        this.TIMEOUT = TIMEOUT;
    }

    @Override
    public void start() {
        // set before the thread runs, which reads it first
        this.IS_RUNNING = true;
        super.start();
    }

    @Override
    public void interrupt() {
        super.interrupt();
        // Clearing the flag lets the outer loop exit at its next check; a blocking
        // DatagramSocket.receive is not woken by Thread.interrupt, so the thread can live through
        // one more listening window.
        this.IS_RUNNING = false;
    }

    @Override
    public void run() {

        try {
            while (IS_RUNNING) {

                //Open a random port to send the package
                byte[] sendData = MESSAGE_TO_DETECT.getBytes();
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, getBroadcastAddress(), PORT);
                // An unbound socket gets an ephemeral local port, so sending does not clash with
                // the listener bound to PORT further down.
                DatagramSocket socket = new DatagramSocket();
                try {
                    socket.setBroadcast(true);
                    socket.setSoTimeout(10000);
                    socket.send(sendPacket);
                } finally {
                    // Closed in finally so that a failed send does not leave the socket open while
                    // the IOException ends the thread.
                    socket.close();
                }

                Log.d(TAG, "[UDPBroadcastThread] network broadcast iteration");

                long startTimeMillis = System.currentTimeMillis();

                // Reads replies until TIMEOUT ms of wall time have passed, with each receive
                // waiting at most TIMEOUT/2. For example, with TIMEOUT 4000 on a quiet network
                // this gives about two 2000 ms waits per round, and several replies can be read
                // within one window.
                while ((System.currentTimeMillis() - startTimeMillis) < TIMEOUT) {
                    try {
                        Log.d(TAG, "[UDPBroadcastThread] waiting for response");
                        //Wait for a response
                        byte[] recvBuf = new byte[15000];
                        // A datagram longer than the 15000-byte buffer is truncated to it.
                        DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                        // Binding a fresh socket on PORT for every receive requires the previous
                        // one to be closed, including in the timeout branch below. Address reuse
                        // lets it bind while a stopped thread still listens out its last window.
                        socket = new DatagramSocket(null);
                        socket.setReuseAddress(true);
                        socket.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), PORT));
                        // Integer division: a TIMEOUT below 2 gives 0, which Java treats as no
                        // timeout, so receive then blocks until a packet arrives.
                        socket.setSoTimeout(TIMEOUT / 2);
                        socket.receive(receivePacket);
                        socket.close();

                        Log.d(TAG, "[UDPBroadcastThread] received response");

                        // Only getLength bytes are decoded, with the platform default charset, so
                        // the unused tail of the buffer is ignored.
                        String message = new String(receivePacket.getData(), 0, receivePacket.getLength());

                        // Only the prefix is checked, so a reply may carry extra data after the
                        // marker.
                        if(message.startsWith(MESSAGE_DETECTED)){
                            Log.d(TAG, "[UDPBroadcastThread] new device detected");
                        }else{
                            Log.w(TAG, "[UDPBroadcastThread] received unknown message");
                        }

                    } catch (SocketTimeoutException e) {
                        socket.close();
                    }
                }
            }
        } catch (IOException ex) {
            // A failed bind or another socket error ends here, which ends the thread.
            ex.printStackTrace();
        }
    }


    /**
     * Keeps the broadcast address of the last non-loopback interface address that has one; IPv6
     * addresses have no broadcast address and are skipped. If none is found, getByName(null)
     * returns the loopback address.
     */
    private InetAddress getBroadcastAddress() throws IOException {
        System.setProperty("java.net.preferIPv4Stack", "true");

        String broadcast = null;
        try {
            for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
                NetworkInterface ni = niEnum.nextElement();
                if (!ni.isLoopback()) {
                    for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                        if (interfaceAddress.getBroadcast() == null) continue;

                        broadcast = interfaceAddress.getBroadcast().toString();
                        // InetAddress.toString puts a slash before the literal when there is no
                        // host name, so dropping the first character leaves the bare address.
                        broadcast = broadcast.substring(1);
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to list interfaces is only printed, and broadcast keeps whatever was found
            // before it, possibly null.
            e.printStackTrace();
        }

        return InetAddress.getByName(broadcast);
    }
}
