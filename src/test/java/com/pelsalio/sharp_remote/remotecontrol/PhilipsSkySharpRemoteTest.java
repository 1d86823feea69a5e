package com.pelsalio.sharp_remote.remotecontrol;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The Philips, Sky and Sharp remotes as ConnectFragment drives them, each against a stand-in TV on
 * this machine's fixed port of its protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class PhilipsSkySharpRemoteTest {

    private static final RemoteButton UNMAPPED = new RemoteButton(ButtonKeyCode.YOUTUBE.getValue());
    private static final RemoteButton VOLUME_UP = new RemoteButton(ButtonKeyCode.VOLUME_UP.getValue());
    private static final RemoteButton POWER = new RemoteButton(ButtonKeyCode.POWER.getValue());

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Connects to this machine as ConnectFragment does; gives "success", "failure" or null. */
    private String connect(IRemoteControl remote) throws InterruptedException {
        AtomicReference<String> outcome = new AtomicReference<>();
        remote.connect("127.0.0.1", activity, new ICallback() {
            @Override
            public void onSuccess() {
                outcome.set("success");
            }

            @Override
            public void onFailure() {
                outcome.set("failure");
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (outcome.get() == null && System.currentTimeMillis() < end) {
            StandInTv.idle();
        }
        return outcome.get();
    }

    @Test
    public void philipsPostsKeyNamesToJointSpace() throws Exception {
        try (MockWebServer tv = new MockWebServer()) {
            for (int i = 0; i < 3; i++) {
                tv.enqueue(new MockResponse());
            }
            tv.start(InetAddress.getByName("127.0.0.1"), 1925);
            IRemoteControl remote = Utils.getRemoteControl(RemoteType.PHILIPS);
            assertEquals("success", connect(remote));
            assertEquals("/1/system", tv.takeRequest(5, TimeUnit.SECONDS).getPath());

            assertFalse(remote.tryToTransmitButton(UNMAPPED));
            assertTrue(remote.tryToTransmitButton(VOLUME_UP));
            assertTrue(remote.tryToTransmitButton(POWER));
            for (String key : new String[]{"VolumeUp", "Standby"}) {
                RecordedRequest request = tv.takeRequest(5, TimeUnit.SECONDS);
                assertEquals("POST /1/input/key", request.getMethod() + " " + request.getPath());
                assertEquals("{\"key\":\"" + key + "\"}", request.getBody().readUtf8());
            }
        }
    }

    @Test
    public void sharpWritesRemoteKeyCommands() throws Exception {
        try (StandInTv tv = new StandInTv(10002)) {
            IRemoteControl remote = Utils.getRemoteControl(RemoteType.SHARP);
            assertEquals("success", connect(remote));

            assertFalse(remote.tryToTransmitButton(UNMAPPED));
            assertTrue(remote.tryToTransmitButton(VOLUME_UP));
            assertTrue(remote.tryToTransmitButton(POWER));
            assertEquals("RCKY33  ", tv.next());
            tv.send("OK");
            assertEquals("RCKY12  ", tv.next());
        }
    }

    /**
     * The box has no volume key, so volume up is the unmapped button here; digit 1 (code 49)
     * shows both bytes of a key code.
     */
    @Test
    public void skyQSendsKeysAfterTheBoxHandshake() throws Exception {
        BlockingQueue<String> keys = new LinkedBlockingQueue<>();
        try (ServerSocket box = new ServerSocket(SkyQRemote.AVAILABLE_PORTS[0], 50, InetAddress.getLoopbackAddress())) {
            Thread boxThread = new Thread(() -> serveSkyBox(box, keys));
            boxThread.setDaemon(true);
            boxThread.start();
            IRemoteControl remote = Utils.getRemoteControl(RemoteType.SKY);
            assertEquals("success", connect(remote));

            assertFalse(remote.tryToTransmitButton(VOLUME_UP));
            assertTrue(remote.tryToTransmitButton(POWER));
            assertTrue(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.KEYCODE_1.getValue())));
            assertEquals("[4, 1, 0, 0, 0, 0, -32, 0][4, 0, 0, 0, 0, 0, -32, 0]", keys.poll(5, TimeUnit.SECONDS));
            assertEquals("[4, 1, 0, 0, 0, 0, -29, 1][4, 0, 0, 0, 0, 0, -29, 1]", keys.poll(5, TimeUnit.SECONDS));
        }
    }

    /** Leads each connection through the box's handshake and records the two key messages. */
    private static void serveSkyBox(ServerSocket box, BlockingQueue<String> keys) {
        while (!box.isClosed()) {
            try (Socket socket = box.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                byte[] version = "SKY 000.001\n".getBytes(StandardCharsets.US_ASCII);
                byte[][] messages = {version, {1, 1}, {0, 0, 0, 0}};
                int[] answers = {12, 1, 1};
                for (int i = 0; i < messages.length; i++) {
                    out.write(messages[i]);
                    byte[] answer = new byte[answers[i]];
                    in.readFully(answer);
                    if (i == 0 && !Arrays.equals(version, answer)) {
                        throw new IOException("version not echoed");
                    }
                }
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

    @Test
    public void aTvThatIsNotListeningEndsInFailure() throws Exception {
        for (RemoteType type : new RemoteType[]{RemoteType.PHILIPS, RemoteType.SKY, RemoteType.SHARP}) {
            assertEquals(type.getValue(), "failure", connect(Utils.getRemoteControl(type)));
        }
    }
}
