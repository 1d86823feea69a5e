/*
 * Checks the app's ADB-based remote end to end against an in-process daemon that speaks the ADB
 * wire format on the loopback interface. AdbTv reads 24-byte little-endian headers and their
 * payloads. It answers the connection and auth exchange so that the app's public key is recorded,
 * and it records what the app writes to shell streams. The RemoteRun rule drives the app's
 * screens. The first test checks that a volume key becomes a shell keyevent and that the same key
 * is presented after a relaunch. The second closes the shell from the device side and waits for
 * the remote to report it is disconnected.
 */
package com.pelsalio.sharp_remote.remotecontrol;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.pelsalio.sharp_remote.MainActivity;
import com.pelsalio.sharp_remote.RemoteRun;
import com.pelsalio.sharp_remote.StandInTv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A Fire TV's ADB daemon stands in on 127.0.0.1; a user picks Fire TV, types the address and taps. */
@RunWith(RobolectricTestRunner.class)
public class FireTVRemoteTest {

    @Rule
    public final RemoteRun app = new RemoteRun();

    @Test
    public void volumeUpReachesTheAdbShellAsKeyEvent24AndTheAllowedKeyIsShownAgainAfterARestart() throws Exception {
        try (AdbTv tv = new AdbTv()) {
            app.searchTvs("Fire TV");
            app.typeAddress("127.0.0.1");
            app.tap("volume up");
            // trim drops whatever terminator the app writes after the command.
            assertEquals("input keyevent 24", RemoteRun.poll(tv.shell).trim());
            // The public key the daemon recorded and allowed on the first run.
            String allowed = RemoteRun.poll(tv.keys);

            // The second run must present the identical key string, so the key the app sent first
            // has to survive the relaunch.
            app.launch();
            app.searchTvs("Fire TV");
            app.typeAddress("127.0.0.1");
            app.tap("volume up");
            assertEquals("input keyevent 24", RemoteRun.poll(tv.shell).trim());
            assertEquals(allowed, RemoteRun.poll(tv.keys));
        }
    }

    @Test
    public void shellThatTheTvClosesLeavesTheRemoteUnconnected() throws Exception {
        try (AdbTv tv = new AdbTv()) {
            MainActivity activity = app.searchTvs("Fire TV");
            app.typeAddress("127.0.0.1");
            app.tap("volume up");
            assertEquals("input keyevent 24", RemoteRun.poll(tv.shell).trim());
            // Sends CLSE for the shell stream recorded by the latest OPEN.
            tv.closeShell();
            RemoteRun.waitFor(() -> !activity.getRemoteControl().isConnected());
        }
    }

    /**
     * A Fire TV's ADB daemon on port 5555: it refuses the app's signature and allows, as its user
     * does, the public key that the app sends then, which it records; it accepts shell streams,
     * records what is written to them and can close the last one.
     */
    private static class AdbTv implements Closeable {
        /**
         * Command words compared with the first header field; send writes each back with its
         * bitwise complement as the magic field.
         */
        static final int CNXN = 0x4e584e43;
        static final int AUTH = 0x48545541;
        static final int OPEN = 0x4e45504f;
        static final int OKAY = 0x59414b4f;
        static final int WRTE = 0x45545257;
        static final int CLSE = 0x45534c43;

        /**
         * The fixed port 5555 on loopback means only one AdbTv can be bound at a time, which is
         * why each test closes it with try-with-resources.
         */
        final ServerSocket server = new ServerSocket(5555, 50, InetAddress.getLoopbackAddress());
        final BlockingQueue<String> shell = new LinkedBlockingQueue<>();
        final BlockingQueue<String> keys = new LinkedBlockingQueue<>();
        /**
         * The stream and local id of the latest opened shell, kept for closeShell; volatile
         * because a talker thread sets them and the test thread reads them.
         */
        volatile OutputStream out;
        volatile int shellId;

        AdbTv() throws IOException {
            StandInTv.serveEach(server, this::serve);
        }

        private void serve(Socket socket) {
            try (Socket connection = socket) {
                DataInputStream in = new DataInputStream(connection.getInputStream());
                OutputStream out = connection.getOutputStream();
                while (true) {
                    byte[] header = new byte[24];
                    in.readFully(header);
                    // The header is six little-endian ints: command, arg0, arg1, payload length,
                    // checksum and magic. Only command, arg0 and the length are used here.
                    ByteBuffer message = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    int command = message.getInt();
                    int arg0 = message.getInt();
                    // Skips arg1.
                    message.getInt();
                    // The fourth int sizes the payload; readFully consumes all of it, so the next
                    // read starts at the next header.
                    byte[] payload = new byte[message.getInt()];
                    in.readFully(payload);
                    // A connect message, or an auth message with arg0 2 (a signature), gets an
                    // auth challenge of type 1 with a 20-byte token. Every signature is therefore
                    // refused, which makes the app send its public key next.
                    if (command == CNXN || (command == AUTH && arg0 == 2)) {
                        send(out, AUTH, 1, 0, new byte[20]);
                    } else if (command == AUTH) {
                        keys.add(new String(payload, UTF_8));
                        send(out, CNXN, 0x01000000, 4096, "device::\0".getBytes(UTF_8));
                    } else if (command == OPEN || command == WRTE) {
                        if (command == WRTE) {
                            shell.add(new String(payload, UTF_8));
                        } else {
                            // a TV on the network answers after a moment; adblib's open() starts
                            // waiting for the answer only after it has sent, and misses one at once
                            Thread.sleep(200);
                            // Recorded only on OPEN, so closeShell targets the stream the app
                            // opened last; arg0 is the app's own id for that stream.
                            this.out = out;
                            shellId = arg0;
                        }
                        // Both OPEN and WRTE are answered with OKAY, carrying local id 1 and the
                        // app's id as the remote id.
                        send(out, OKAY, 1, arg0, new byte[0]);
                    }
                }
            } catch (IOException | InterruptedException closed) {
                // the app or the test hung up
            }
        }

        void closeShell() throws IOException {
            send(out, CLSE, 1, shellId, new byte[0]);
        }

        private static void send(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
            // The checksum sums the payload bytes read as unsigned; bytes 0x01 and 0xFF give 256,
            // not 0.
            int checksum = 0;
            for (byte b : payload) {
                checksum += b & 0xff;
            }
            // Header and payload go out in a single write, so the reader never sees a header
            // without its body.
            out.write(ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length)
                    .putInt(checksum).putInt(~command).put(payload).array());
            out.flush();
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }
}
