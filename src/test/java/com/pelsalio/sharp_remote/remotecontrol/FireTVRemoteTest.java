package com.pelsalio.sharp_remote.remotecontrol;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.MainActivity;
import com.pelsalio.sharp_remote.StandInTv;
import com.pelsalio.sharp_remote.common.ButtonKeyCode;
import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.common.Utils;
import com.pelsalio.sharp_remote.model.RemoteButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FireTVRemoteTest {

    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    @Test
    public void volumeUpReachesTheAdbShellAsKeyEvent24() throws Exception {
        try (AdbTv tv = new AdbTv()) {
            FireTVRemote remote = (FireTVRemote) Utils.getRemoteControl(RemoteType.FIRETV);
            assertEquals("connected", connect(remote));

            assertFalse(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.NETFLIX.getValue())));
            assertTrue(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.VOLUME_UP.getValue())));
            assertEquals("input keyevent 24", tv.shell.poll(5, TimeUnit.SECONDS).trim());
        }
    }

    @Test
    public void connectFailsWhenNothingListensOnTheAdbPort() throws Exception {
        FireTVRemote remote = (FireTVRemote) Utils.getRemoteControl(RemoteType.FIRETV);
        assertEquals("failed", connect(remote));
        assertFalse(remote.isConnected());
        assertFalse(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.VOLUME_UP.getValue())));
    }

    private static String connect(FireTVRemote remote) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        remote.setDeviceName("Fire TV");
        activity.setRemoteControl(remote);
        final AtomicReference<String> result = new AtomicReference<>();
        remote.connect(LOOPBACK, activity, new ICallback() {
            @Override
            public void onSuccess() {
                result.set("connected");
            }

            @Override
            public void onFailure() {
                result.set("failed");
            }
        });
        for (int i = 0; i < 1500 && result.get() == null; i++) {
            StandInTv.idle();
        }
        return result.get();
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
                        }
                        send(out, OKAY, 1, localId, new byte[0]);
                    }
                }
            } catch (IOException closed) {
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
