package com.pelsalio.sharp_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A Samsung TV's WebSocket (mockwebserver) on this machine at the TV's ports: the secure one
 * serves the stand-in TV's certificate. A user picks Samsung TV, types the address and taps.
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungRemoteTest {

    private final MockWebServer secure = new MockWebServer();
    private final MockWebServer plain = new MockWebServer();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Rule
    public final RemoteRun app = new RemoteRun();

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
                // Sent as soon as the socket opens; a token in its data is what the app sends back
                // on its next connection.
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
        // false: serve TLS directly, not as a tunnelling proxy.
        secure.useHttps(tls.getSocketFactory(), false);
        secure.start(InetAddress.getByName("127.0.0.1"), 8002);
    }

    private void assertVolumeUpClick() throws Exception {
        app.tap("volume up");
        assertEquals("{\"method\":\"ms.remote.control\",\"params\":{\"Cmd\":\"Click\",\"DataOfCmd\":\"KEY_VOLUP\","
                + "\"Option\":\"false\",\"TypeOfRemote\":\"SendRemoteKey\"}}", RemoteRun.poll(received));
    }

    @Test
    public void tvGrantsATokenTakesVolumeUpAndGetsTheTokenBackNextTime() throws Exception {
        startSecure();
        // Queued before the app connects; each enqueued response answers one request, so the
        // relaunch below needs its own.
        secure.enqueue(tv("{\"event\":\"ms.channel.connect\",\"data\":{\"token\":\"11223344\"}}"));
        app.searchTvs("Samsung TV");
        app.typeAddress("127.0.0.1");
        // takeRequest blocks until the app's upgrade request arrives; only the prefix of the name
        // query is checked.
        assertTrue(secure.takeRequest().getPath().startsWith("/api/v2/channels/samsung.remote.control?name="));
        assertVolumeUpClick();

        // started again, the app shows the TV the token it granted
        secure.enqueue(tv("{\"event\":\"ms.channel.connect\",\"data\":{}}"));
        app.launch();
        app.searchTvs("Samsung TV");
        app.typeAddress("127.0.0.1");
        // The relaunched app adds the saved token to the same URL; with the five-second limit, a
        // missing request gives null and a NullPointerException.
        assertTrue(secure.takeRequest(5, TimeUnit.SECONDS).getPath().endsWith("&token=11223344"));
        // connected before the test ends, so no attempt is left to fail when the TV stops
        assertVolumeUpClick();
    }

    @Test
    public void tvWithoutSecurePortGetsTheClickOnThePlainOne() throws Exception {
        // No secure server is started, so the connection to 8002 is refused and the app uses 8001.
        plain.enqueue(tv("{\"event\":\"ms.channel.connect\"}"));
        plain.start(InetAddress.getByName("127.0.0.1"), 8001);
        app.searchTvs("Samsung TV");
        app.typeAddress("127.0.0.1");
        assertVolumeUpClick();
    }

    @Test
    public void tvThatRefusesTheSecureHandshakeGetsTheClickOnThePlainPortUntilItDrops() throws Exception {
        startSecure();
        // A 403 instead of an upgrade fails the secure WebSocket handshake, which sends the app to
        // the plain port.
        secure.enqueue(new MockResponse().setResponseCode(403));
        plain.enqueue(tv("{\"event\":\"ms.channel.connect\"}"));
        plain.start(InetAddress.getByName("127.0.0.1"), 8001);
        MainActivity activity = app.searchTvs("Samsung TV");
        app.typeAddress("127.0.0.1");
        assertVolumeUpClick();

        // the TV goes off the network
        plain.shutdown();
        // Shutting the server down drops the open WebSocket; the app must report itself
        // disconnected within waitFor's limit.
        RemoteRun.waitFor(() -> !activity.getRemoteControl().isConnected());
    }
}
