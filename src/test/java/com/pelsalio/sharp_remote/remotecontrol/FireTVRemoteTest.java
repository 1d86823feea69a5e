package com.pelsalio.sharp_remote.remotecontrol;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.pelsalio.sharp_remote.RemoteRun;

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
    public void volumeUpReachesTheAdbShellAsKeyEvent24() throws Exception {
        try (AdbTv tv = new AdbTv()) {
            app.searchTvs("Fire TV");
            app.typeAddress("127.0.0.1");
            app.tap("volume up");
            assertEquals("input keyevent 24", RemoteRun.poll(tv.shell).trim());
        }
    }

    /**
     * A Fire TV's ADB daemon on port 5555 with authentication off: it answers CNXN, accepts one
     * shell stream and records what is written to it.
     */
    private static class AdbTv implements Closeable {
        static final int CNXN = 0x4e584e43;
        static final int OPEN = 0x4e45504f;
        static final int OKAY = 0x59414b4f;
        static final int WRTE = 0x45545257;

        final ServerSocket server = new ServerSocket(5555, 50, InetAddress.getLoopbackAddress());
        final BlockingQueue<String> shell = new LinkedBlockingQueue<>();

        AdbTv() throws IOException {
            Thread thread = new Thread(this::serve);
            thread.setDaemon(true);
            thread.start();
        }

        private void serve() {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                while (true) {
                    byte[] header = new byte[24];
                    in.readFully(header);
                    ByteBuffer message = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    int command = message.getInt();
                    int localId = message.getInt();
                    message.getInt();
                    byte[] payload = new byte[message.getInt()];
                    in.readFully(payload);
                    if (command == CNXN) {
                        send(out, CNXN, 0x01000000, 4096, "device::\0".getBytes(UTF_8));
                    } else if (command == OPEN || command == WRTE) {
                        if (command == WRTE) {
                            shell.add(new String(payload, UTF_8));
                        } else {
                            // a TV on the network answers after a moment; adblib's open() starts
                            // waiting for the answer only after it has sent, and misses one at once
                            Thread.sleep(200);
                        }
                        send(out, OKAY, 1, localId, new byte[0]);
                    }
                }
            } catch (IOException | InterruptedException closed) {
                // the app or the test hung up
            }
        }

        private static void send(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
            int checksum = 0;
            for (byte b : payload) {
                checksum += b & 0xff;
            }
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
