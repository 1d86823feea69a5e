/*
 * Gives tests a line-based TCP peer on the loopback interface. The constructor binds a server
 * socket and calls serveEach. Its acceptor thread hands each accepted socket to a daemon talker
 * thread, which records that socket as the current client and queues every UTF-8 line it reads.
 * Tests call next to take those lines and send to write to the most recent client. Both wait by
 * running the Robolectric main looper, so callbacks posted there keep firing while the test waits.
 * close ends the acceptor by closing the server, and also closes the last client.
 */
package com.pelsalio.sharp_remote;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A TV for tests (the TV is a device): a TCP server on this machine that records each text line it
 * receives and sends lines to the last client. Waiting runs the main looper, where the app's
 * callbacks arrive.
 */
public class StandInTv implements Closeable {

    private final ServerSocket server;
    /**
     * Filled by talker threads and drained by next; it is unbounded, so a reading thread never
     * blocks on a slow test.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Volatile because a talker thread writes it while the test thread reads it in send and close;
     * each new connection replaces the previous one.
     */
    private volatile Socket client;

    public StandInTv() throws IOException {
        // Port 0 lets the system pick a free port, which port() then reports.
        this(0);
    }

    public StandInTv(int port) throws IOException {
        // Binding to the loopback address means only this machine can connect; 50 is the accept
        // backlog.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        serveEach(server, socket -> {
            client = socket;
            read(socket);
        });
    }

    /** Until the server is closed, talks with each client that it accepts on a thread of its own. */
    public static void serveEach(ServerSocket server, Consumer<Socket> talk) {
        Thread acceptor = new Thread(() -> {
            try {
                // Loops until accept throws, which happens once the server socket is closed.
                while (true) {
                    Socket socket = server.accept();
                    // Each connection gets its own thread, so a talk that blocks on reading never
                    // stops later accepts.
                    Thread talker = new Thread(() -> talk.accept(socket));
                    // Daemon threads let the test JVM exit even while a connection is still open.
                    talker.setDaemon(true);
                    talker.start();
                }
            } catch (IOException closed) {
                // the server was closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void read(Socket socket) {
        // readLine strips the line terminator, so queued strings never carry a newline; closing
        // the reader closes the socket's input stream when the loop ends.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                received.add(line);
            }
        } catch (IOException closed) {
            // the client went away
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    public String address() {
        return server.getInetAddress().getHostAddress();
    }

    /** Sends a line to the last client, once one has connected. */
    public void send(String line) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Waits in steps of about 20 ms through idle, for up to five seconds, so main-looper work
        // in the app can make the connection first.
        while (client == null && System.currentTimeMillis() < end) {
            idle();
        }
        OutputStream out = client.getOutputStream();
        // Exactly one newline per call, so the app reads one line per send.
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The next line received within five seconds, or null. */
    public String next() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // A short poll leaves room to run the main looper between waits; a line that arrives
            // after 60 ms is returned on about the fourth pass.
            String line = received.poll(20, TimeUnit.MILLISECONDS);
            if (line != null) {
                return line;
            }
            ShadowLooper.idleMainLooper();
        }
        return null;
    }

    /** Runs the main looper for a moment, so the app's callbacks arrive. */
    public static void idle() throws InterruptedException {
        // Sleeping first gives background threads time to post their results before the looper is
        // drained.
        Thread.sleep(20);
        ShadowLooper.idleMainLooper();
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }
}
