/*
 * Answers SSDP searches from a daemon thread on an ephemeral loopback UDP port. The constructor
 * publishes that port as connectsdk.ssdp.target, replacing RemoteRun's unanswered socket. Each
 * datagram that names the service type gets a 200 OK reply with that ST, a USN and the given
 * LOCATION, unless quiet is set. close ends the thread by closing the socket.
 */
package com.pelsalio.sharp_remote;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A TV's SSDP answer (the TV is a device): answers searches for one service type with a LOCATION
 * on the TV, on a UDP port that the ConnectSDK stand-in's next search is pointed at.
 */
public class SsdpTv implements Closeable {

    private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    /** While set, searches go unanswered; the stand-in's search repeats every 3 s. */
    public volatile boolean quiet;

    public SsdpTv(String serviceType, String location) throws IOException {
        // Set before the thread starts, so only searches sent after construction come here.
        System.setProperty("connectsdk.ssdp.target", "127.0.0.1:" + socket.getLocalPort());
        Thread thread = new Thread(() -> answer(serviceType, location));
        // Daemon, so a blocked receive never keeps the test JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void answer(String serviceType, String location) {
        // One buffer for every datagram; the packet length limits each read to the current search,
        // and a longer search is cut at 2048 bytes.
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                socket.receive(search);
                // Matches "ST: " plus the type anywhere in the search text.
                if (!quiet && new String(buffer, 0, search.getLength(), UTF_8).contains("ST: " + serviceType)) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nST: " + serviceType + "\r\nUSN: uuid:tv::" + serviceType
                            + "\r\nLOCATION: " + location + "\r\n\r\n").getBytes(UTF_8);
                    // Replies to the searcher's own address and port.
                    socket.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
                }
            }
        } catch (IOException closed) {
            // the test is over
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
