package com.pelsalio.sharp_remote.remotecontrol;

import static org.junit.Assert.assertEquals;

import com.pelsalio.sharp_remote.RemoteRun;
import com.pelsalio.sharp_remote.StandInTv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Philips, Sky Q and Sharp TVs stand in on 127.0.0.1 at their protocol's port; a user picks the
 * remote, types the address and taps the remote.
 */
@RunWith(RobolectricTestRunner.class)
public class PhilipsSkySharpRemoteTest {

    @Rule
    public final RemoteRun app = new RemoteRun();

    @Test
    public void philipsTvTakesKeyNamesOnJointSpace() throws Exception {
        try (MockWebServer tv = new MockWebServer()) {
            // Two empty replies: one for the system query made once the address is entered, and
            // one for the key.
            tv.enqueue(new MockResponse());
            tv.enqueue(new MockResponse());
            tv.start(InetAddress.getByName("127.0.0.1"), 1925);
            app.searchTvs("Philips TV");
            app.typeAddress("127.0.0.1");
            assertEquals("/1/system", tv.takeRequest(5, TimeUnit.SECONDS).getPath());
            app.tap("volume up");
            RecordedRequest request = tv.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST /1/input/key", request.getMethod() + " " + request.getPath());
            assertEquals("{\"key\":\"VolumeUp\"}", request.getBody().readUtf8());
        }
    }

    @Test
    public void sharpTvTakesRemoteKeyCommandsOneAnswerAtATime() throws Exception {
        // The app reaches this remote at the fixed port 10002.
        try (StandInTv tv = new StandInTv(10002)) {
            app.searchTvs("Sharp TV");
            app.typeAddress("127.0.0.1");
            app.tap("volume up");
            app.tap("power");
            // Only the first command arrives before the reply is sent, so the second must wait for
            // it; each command is eight characters, padded with spaces.
            assertEquals("RCKY33  ", tv.next());
            tv.send("OK");
            assertEquals("RCKY12  ", tv.next());
        }
    }

    /** The box has no volume key; power shows both key messages after the box's handshake. */
    @Test
    public void skyQBoxTakesPowerAfterItsHandshake() throws Exception {
        BlockingQueue<String> keys = new LinkedBlockingQueue<>();
        // Binds the first port the remote tries, on loopback.
        try (ServerSocket box = new ServerSocket(SkyQRemote.AVAILABLE_PORTS[0], 50, InetAddress.getLoopbackAddress())) {
            Thread boxThread = new Thread(() -> serveSkyBox(box, keys));
            boxThread.setDaemon(true);
            // A daemon thread, so a box still blocked in accept cannot keep the JVM alive.
            boxThread.start();
            app.searchTvs("Sky Q");
            app.typeAddress("127.0.0.1");
            app.tap("power");
            // Both 8-byte key messages arrive as one queued string, the down message first and
            // then the up message.
            assertEquals("[4, 1, 0, 0, 0, 0, -32, 0][4, 0, 0, 0, 0, 0, -32, 0]", keys.poll(5, TimeUnit.SECONDS));
        }
    }

    /** Leads each connection through the box's handshake and records the two key messages. */
    private static void serveSkyBox(ServerSocket box, BlockingQueue<String> keys) {
        // Serves connections one after another until the test closes the socket; accept then
        // throws and isClosed ends the loop.
        while (!box.isClosed()) {
            try (Socket socket = box.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                byte[] version = "SKY 000.001\n".getBytes(StandardCharsets.US_ASCII);
                // Each step writes one message and then reads a fixed-size answer: 12 bytes
                // echoing the version line, then 1 byte, then 1 byte.
                byte[][] messages = {version, {1, 1}, {0, 0, 0, 0}};
                int[] answers = {12, 1, 1};
                for (int i = 0; i < messages.length; i++) {
                    out.write(messages[i]);
                    byte[] answer = new byte[answers[i]];
                    in.readFully(answer);
                    // Only the version answer is checked; a mismatch throws and drops this
                    // connection.
                    if (i == 0 && !Arrays.equals(version, answer)) {
                        throw new IOException("version not echoed");
                    }
                }
                // After the handshake the box sends 24 bytes and then expects two 8-byte key
                // messages.
                out.write(new byte[24]);
                byte[] down = new byte[8];
                byte[] up = new byte[8];
                in.readFully(down);
                in.readFully(up);
                keys.add(Arrays.toString(down) + Arrays.toString(up));
            } catch (IOException e) {
                // a connect probe that closed, or the box was closed
            }
        }
    }
}
