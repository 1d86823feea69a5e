package com.pelsalio.sharp_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelsalio.sharp_remote.common.ButtonKeyCode;
import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.common.Utils;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.remotecontrol.IRemoteControl;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A Samsung TV's WebSocket (mockwebserver) on this machine at the TV's ports: the secure one
 * serves the stand-in TV's certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungRemoteTest {

    private final MockWebServer secure = new MockWebServer();
    private final MockWebServer plain = new MockWebServer();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        secure.shutdown();
        plain.shutdown();
    }

    /** A TV that answers the app's WebSocket with this connect event and records what it gets. */
    private MockResponse tv(String connectEvent) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send(connectEvent);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }
        });
    }

    private void startSecure() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/tv_server.p12"), "standin".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        secure.useHttps(tls.getSocketFactory(), false);
        secure.start(InetAddress.getByName("127.0.0.1"), 8002);
    }

    private IRemoteControl connect() {
        IRemoteControl remote = Utils.getRemoteControl(RemoteType.SAMSUNG);
        remote.setDeviceName("Samsung - TV");
        remote.connect("127.0.0.1", activity, RemoteRun.recorder(results));
        return remote;
    }

    private void assertVolumeUpClick(IRemoteControl remote) throws Exception {
        assertTrue(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.VOLUME_UP.getValue())));
        assertEquals("{\"method\":\"ms.remote.control\",\"params\":{\"Cmd\":\"Click\",\"DataOfCmd\":\"KEY_VOLUP\","
                + "\"Option\":\"false\",\"TypeOfRemote\":\"SendRemoteKey\"}}", RemoteRun.poll(received));
    }

    @Test
    public void tvReceivesVolumeUpClickAfterGrantingAToken() throws Exception {
        startSecure();
        secure.enqueue(tv("{\"event\":\"ms.channel.connect\",\"data\":{\"token\":\"11223344\"}}"));
        IRemoteControl remote = connect();
        assertEquals("success", RemoteRun.poll(results));
        assertTrue(secure.takeRequest().getPath().startsWith("/api/v2/channels/samsung.remote.control?name="));
        assertVolumeUpClick(remote);

        // the granted token is kept and shown on the next connection
        secure.enqueue(tv("{\"event\":\"ms.channel.connect\",\"data\":{}}"));
        connect();
        assertEquals("success", RemoteRun.poll(results));
        assertTrue(secure.takeRequest().getPath().endsWith("&token=11223344"));
        assertEquals("11223344", activity.getSharedPreferences(Utils.settingsTAG, Context.MODE_PRIVATE)
                .getString("SAMSUNG_TOKEN_KEY", ""));
    }

    @Test
    public void tvWithoutSecurePortGetsTheClickOnThePlainOne() throws Exception {
        plain.enqueue(tv("{\"event\":\"ms.channel.connect\"}"));
        plain.start(InetAddress.getByName("127.0.0.1"), 8001);
        IRemoteControl remote = connect();
        assertEquals("success", RemoteRun.poll(results));
        assertVolumeUpClick(remote);
    }

    @Test
    public void tvThatRefusesTheConnectionEndsInFailure() throws Exception {
        connect();
        assertEquals("failure", RemoteRun.poll(results));
    }
}
