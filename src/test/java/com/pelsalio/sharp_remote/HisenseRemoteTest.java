/*
 * Robolectric tests that run a local Moquette broker playing a Hisense TV and drive the app
 * through the RemoteRun rule. Every client publish is captured as "topic payload" text in a queue.
 * next() drains that queue until a topic fits, and tvPublishes injects the TV's replies. The plain
 * test connects to a typed address and checks the volume key and the disconnect. The TLS tests
 * also serve a TV description over HTTP and check PIN pairing, once for a typed address and once
 * for a TV announced over SSDP.
 */
package com.pelsalio.sharp_remote;

import static org.junit.Assert.assertEquals;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContextBuilder;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A Hisense TV's MQTT broker (Moquette) on this machine at the TV's port, with the TV's
 * credentials; the test plays the TV: it reads what the app publishes and answers on its topics.
 * A user picks Hisense TV and types the address, or taps the TV that the search lists.
 */
@RunWith(RobolectricTestRunner.class)
public class HisenseRemoteTest {

    /**
     * Filled by the broker's interceptor and drained by the test thread, so a blocking queue is
     * used.
     */
    private final BlockingQueue<String> published = new LinkedBlockingQueue<>();
    private final Server broker = new Server();

    @Rule
    public final RemoteRun app = new RemoteRun();

    @After
    public void tearDown() {
        // Runs after every test, so the next test can bind the same port again.
        broker.stopServer();
    }

    /** With TLS, the broker takes only clients whose certificate the app's CA signed. */
    private void startBroker(boolean tls) throws Exception {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        // With TLS the plain port is disabled and the same port number serves TLS instead, so the
        // app reaches the same address either way.
        config.setProperty("port", tls ? "disabled" : "36669");
        if (tls) {
            config.setProperty("ssl_port", "36669");
        }
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("immediate_buffer_flush", "true");
        // Anonymous clients are refused, so only clients whose user and password pass the
        // authenticator below can connect.
        config.setProperty("allow_anonymous", "false");
        KeyStore tvKey = KeyStore.getInstance("PKCS12");
        tvKey.load(getClass().getResourceAsStream("/tv_server.p12"), "standin".toCharArray());
        KeyStore appCa = KeyStore.getInstance("BKS");
        appCa.load(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.remoteca), "<KEYSTORE_PASSWORD>".toCharArray());
        broker.startServer(new MemoryConfig(config), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "tv";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                // Stored as the topic, one space and the UTF-8 payload, so next() can take the
                // text before the first space as the topic.
                published.add(msg.getTopicName() + " " + msg.getPayload().toString(StandardCharsets.UTF_8));
            }
        }), () -> {
            try {
                // The trust manager holds only the certificate under the CA store's first alias.
                return SslContextBuilder.forServer((PrivateKey) tvKey.getKey("tv", "standin".toCharArray()),
                                (X509Certificate) tvKey.getCertificate("tv"))
                        .trustManager((X509Certificate) appCa.getCertificate(appCa.aliases().nextElement()))
                        .clientAuth(ClientAuth.REQUIRE).build();
            } catch (Exception e) {
                // Key and certificate lookups throw checked exceptions, which the supplier cannot
                // declare, so they are wrapped.
                throw new IllegalStateException(e);
            }
        }, (clientId, user, password) -> "hisenseservice".equals(user)
                && "multimqttservice".equals(new String(password, StandardCharsets.UTF_8)), null);
    }

    /** The next "topic payload" that the app publishes to a topic ending with the suffix. */
    private String next(String topicSuffix) throws InterruptedException {
        String msg;
        do {
            // A null from RemoteRun.poll ends the loop and is returned. Skipped messages are
            // discarded, so a later next() cannot see them.
            msg = RemoteRun.poll(published);
        } while (msg != null && !msg.split(" ")[0].endsWith(topicSuffix));
        return msg;
    }

    private void tvPublishes(String topic, String payload) {
        // Published under the client ID tv with at-most-once delivery, as if the TV itself sent
        // it.
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "tv");
    }

    @Test
    public void brokerAtATypedAddressReceivesVolumeUpOnTheTvsTopicUntilItStops() throws Exception {
        startBroker(false);
        MainActivity activity = app.searchTvs("Hisense TV");
        app.typeAddress("127.0.0.1");
        app.tap("volume up");
        // The regex strips the topic up to the first space, leaving the space and the payload. For
        // example, "/remoteapp/tv/remote_service/abc/actions/sendkey KEY_VOLUMEUP" becomes "
        // KEY_VOLUMEUP".
        assertEquals(" KEY_VOLUMEUP", next("/actions/sendkey").replaceAll("^/remoteapp/tv/remote_service/\\S+", ""));

        broker.stopServer();
        // After the broker stops, the test waits until the activity's remote control reports that
        // it is not connected.
        RemoteRun.waitFor(() -> !activity.getRemoteControl().isConnected());
    }

    /** The TV's description, which asks for TLS, at the port (0: any). */
    private static MockWebServer description(int port) throws IOException {
        MockWebServer description = new MockWebServer();
        description.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("<root><device><friendlyName>TV</friendlyName>"
                        + "<manufacturer>Hisense</manufacturer></device><transport_protocol>3290</transport_protocol></root>");
            }
        });
        // Bound to the loopback address. With port 0 the system chooses a port, which getPort then
        // reports.
        description.start(InetAddress.getByName("127.0.0.1"), port);
        return description;
    }

    /** The TV asks for a PIN on its authentication topic, takes the one typed, then volume up. */
    private void pairByPinThenTapVolumeUp() throws Exception {
        // Removes the ui_service prefix and everything from "/actions/" on, payload included. For
        // example, "/remoteapp/tv/ui_service/abc/actions/gettvstate {}" yields "abc".
        String clientId = next("/actions/gettvstate").replaceAll("/remoteapp/tv/ui_service/|/actions/.*", "");
        tvPublishes("/remoteapp/mobile/" + clientId + "/ui_service/data/authentication", "");
        app.enterPin("1234");
        assertEquals("/remoteapp/tv/ui_service/" + clientId + "/actions/authenticationcode {\"authNum\":\"1234\"}",
                next("/actions/authenticationcode"));
        // The PIN screen must still be showing after the code is published and before the TV
        // replies with the result.
        assertEquals(R.id.nav_pairing, app.destination());
        tvPublishes("/remoteapp/mobile/" + clientId + "/ui_service/data/authenticationcode", "{\"result\":1}");

        app.tap("volume up");
        assertEquals("/remoteapp/tv/remote_service/" + clientId + "/actions/sendkey KEY_VOLUMEUP", next("/sendkey"));
    }

    @Test
    public void typedTvWhoseDescriptionAsksForTlsGetsThePinAtTheFirstConnect() throws Exception {
        startBroker(true);
        // the app reads a typed Hisense's description at the TV's port 38400
        try (MockWebServer description = description(38400)) {
            app.searchTvs("Hisense TV");
            app.typeAddress("127.0.0.1");
            pairByPinThenTapVolumeUp();
        }
    }

    @Test
    public void listedTvWhoseDescriptionAsksForTlsGetsThePinOnItsAuthenticationTopic() throws Exception {
        startBroker(true);
        // Port 0 here, because the listed TV's description address reaches the app through the
        // SSDP location built from getPort.
        try (MockWebServer description = description(0);
             SsdpTv dial = new SsdpTv("urn:dial-multiscreen-org:service:dial:1",
                     "http://127.0.0.1:" + description.getPort() + "/dd.xml")) {
            app.searchTvs("Hisense TV");
            app.tapListedTv();
            pairByPinThenTapVolumeUp();
        }
    }
}
