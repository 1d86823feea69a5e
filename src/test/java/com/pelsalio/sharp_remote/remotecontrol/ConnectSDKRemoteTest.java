package com.pelsalio.sharp_remote.remotecontrol;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.connectsdk.discovery.DiscoveryManager;
import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.MainActivity;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.StandInTv;
import com.pelsalio.sharp_remote.common.ButtonKeyCode;
import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.common.Utils;
import com.pelsalio.sharp_remote.model.RemoteButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectSDKRemoteTest {

    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    private static final String WEBOS = "urn:lge-com:service:webos-second-screen:1";
    private static final String SSDP_TARGET = "connectsdk.ssdp.target";

    private ConnectSDKRemote remote;

    /** The device and the search outlive the test in the stand-in's singleton: leave them idle. */
    @After
    public void tearDown() {
        if (remote != null && remote.isConnected()) {
            remote.disconnect();
        }
        DiscoveryManager.getInstance().stop();
        System.clearProperty(SSDP_TARGET);
    }

    @Test
    public void lgFoundByAddressAsksForAPinThatThePairingScreenSendsThenTakesVolumeUp() throws Exception {
        try (LgTv tv = new LgTv()) {
            System.setProperty(SSDP_TARGET, LOOPBACK + ":" + tv.ssdp.getLocalPort());
            // a search left running by an earlier test keeps its old target
            DiscoveryManager.getInstance().stop();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            remote = (ConnectSDKRemote) Utils.getRemoteControl(RemoteType.LG);
            remote.setDeviceName("LG - TV");
            activity.setRemoteControl(remote);
            remote.connect(LOOPBACK, activity, new ICallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure() {
                    throw new AssertionError("connect failed");
                }
            });

            assertTrue(tv.next().startsWith("HELLO "));
            tv.send("PAIRING_REQUIRED PIN_CODE");
            waitFor(activity, R.id.nav_pairing_connect_sdk);
            ((EditText) activity.findViewById(R.id.pairing_pin)).setText("1234");
            activity.findViewById(R.id.pairing_ok).performClick();
            assertEquals("PAIR 1234", tv.next());

            tv.send("READY");
            waitFor(activity, R.id.nav_remote);
            assertTrue(remote.isConnected());
            assertSame(remote, activity.getRemoteControl());
            assertFalse(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.INFO.getValue())));
            assertTrue(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.VOLUME_UP.getValue())));
            assertEquals("VolumeControl.volumeUp", tv.next());
        }
    }

    private static void waitFor(MainActivity activity, int destination) throws InterruptedException {
        for (int i = 0; i < 500 && activity.getNavigation().getCurrentDestination().getId() != destination; i++) {
            StandInTv.idle();
        }
        assertEquals(destination, activity.getNavigation().getCurrentDestination().getId());
    }

    /**
     * An LG TV: answers SSDP searches for its webOS service with a LOCATION on its TCP port, where
     * it serves its description to "GET" and speaks the ConnectSDK stand-in's line protocol to
     * "HELLO".
     */
    private static class LgTv implements Closeable {
        final DatagramSocket ssdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        volatile OutputStream control;

        LgTv() throws IOException {
            start(this::answerSearches);
            start(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        start(() -> talk(socket));
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            });
        }

        private static void start(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            thread.start();
        }

        private void answerSearches() {
            byte[] buffer = new byte[2048];
            try {
                while (true) {
                    DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                    ssdp.receive(search);
                    if (new String(buffer, 0, search.getLength(), UTF_8).contains("ST: " + WEBOS)) {
                        byte[] answer = ("HTTP/1.1 200 OK\r\nST: " + WEBOS + "\r\nUSN: uuid:lg-tv::" + WEBOS
                                + "\r\nLOCATION: http://" + LOOPBACK + ":" + server.getLocalPort() + "/\r\n\r\n")
                                .getBytes(UTF_8);
                        ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        }

        private void talk(Socket socket) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8))) {
                String line = in.readLine();
                OutputStream out = socket.getOutputStream();
                if (line != null && line.startsWith("GET ")) {
                    while (!in.readLine().isEmpty()) {
                        // request headers
                    }
                    byte[] body = "<root><device><friendlyName>LG TV</friendlyName></device></root>".getBytes(UTF_8);
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(UTF_8));
                    out.write(body);
                    out.flush();
                    return;
                }
                control = out;
                for (; line != null; line = in.readLine()) {
                    received.add(line);
                }
            } catch (IOException closed) {
                // the app or the test hung up
            }
        }

        String next() throws InterruptedException {
            for (int i = 0; i < 250; i++) {
                String line = received.poll(20, TimeUnit.MILLISECONDS);
                if (line != null) {
                    return line;
                }
                StandInTv.idle();
            }
            return null;
        }

        void send(String line) throws IOException {
            control.write((line + "\n").getBytes(UTF_8));
            control.flush();
        }

        @Override
        public void close() throws IOException {
            ssdp.close();
            server.close();
        }
    }
}
