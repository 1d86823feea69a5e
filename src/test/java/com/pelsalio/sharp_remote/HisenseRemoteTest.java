package com.pelsalio.sharp_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.pelsalio.sharp_remote.common.ButtonKeyCode;
import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.common.Utils;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.remotecontrol.IRemoteControl;
import com.pelsalio.sharp_remote.remotecontrol.MqttRemote;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContextBuilder;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
 */
@RunWith(RobolectricTestRunner.class)
public class HisenseRemoteTest {

    private final BlockingQueue<String> published = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final Server broker = new Server();
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, MqttService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        broker.stopServer();
    }

    /** With TLS, the broker takes only clients whose certificate the app's CA signed. */
    private void startBroker(boolean tls) throws Exception {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", tls ? "disabled" : "36669");
        if (tls) {
            config.setProperty("ssl_port", "36669");
        }
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("immediate_buffer_flush", "true");
        config.setProperty("allow_anonymous", "false");
        KeyStore tvKey = KeyStore.getInstance("PKCS12");
        tvKey.load(getClass().getResourceAsStream("/tv_server.p12"), "standin".toCharArray());
        KeyStore appCa = KeyStore.getInstance("BKS");
        appCa.load(activity.getResources().openRawResource(R.raw.remoteca), "<KEYSTORE_PASSWORD>".toCharArray());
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
                published.add(msg.getTopicName() + " " + msg.getPayload().toString(StandardCharsets.UTF_8));
            }
        }), () -> {
            try {
                return SslContextBuilder.forServer((PrivateKey) tvKey.getKey("tv", "standin".toCharArray()),
                                (X509Certificate) tvKey.getCertificate("tv"))
                        .trustManager((X509Certificate) appCa.getCertificate(appCa.aliases().nextElement()))
                        .clientAuth(ClientAuth.REQUIRE).build();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, (clientId, user, password) -> "hisenseservice".equals(user)
                && "multimqttservice".equals(new String(password, StandardCharsets.UTF_8)), null);
    }

    /** The next "topic payload" that the app publishes to a topic ending with the suffix. */
    private String next(String topicSuffix) throws InterruptedException {
        String msg;
        do {
            msg = RemoteRun.poll(published);
        } while (msg != null && !msg.split(" ")[0].endsWith(topicSuffix));
        return msg;
    }

    private void tvPublishes(String topic, String payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "tv");
    }

    private IRemoteControl connect(String xml) {
        IRemoteControl remote = Utils.getRemoteControl(RemoteType.HISENSE);
        remote.setDeviceName("Hisense - TV");
        ((MqttRemote) remote).setServiceLocationXml(xml);
        activity.setRemoteControl(remote);
        remote.connect("127.0.0.1", activity, RemoteRun.recorder(results));
        return remote;
    }

    @Test
    public void brokerReceivesVolumeUpOnTheTvsTopic() throws Exception {
        startBroker(false);
        IRemoteControl remote = connect("<root><device><friendlyName>TV</friendlyName></device></root>");
        assertEquals("success", RemoteRun.poll(results));

        assertTrue(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.VOLUME_UP.getValue())));
        assertEquals(" KEY_VOLUMEUP", next("/actions/sendkey").replaceAll("^/remoteapp/tv/remote_service/\\S+", ""));
    }

    @Test
    public void securedTvGetsThePinFromThePinScreenOnItsAuthenticationTopic() throws Exception {
        startBroker(true);
        IRemoteControl remote = connect("<root><transport_protocol>3290</transport_protocol></root>");
        String clientId = next("/actions/gettvstate").replaceAll("/remoteapp/tv/ui_service/|/actions/.*", "");
        tvPublishes("/remoteapp/mobile/" + clientId + "/ui_service/data/authentication", "");
        RemoteRun.enterPin(activity, "1234");
        assertEquals("/remoteapp/tv/ui_service/" + clientId + "/actions/authenticationcode {\"authNum\":\"1234\"}",
                next("/actions/authenticationcode"));
        assertEquals(null, results.peek());
        tvPublishes("/remoteapp/mobile/" + clientId + "/ui_service/data/authenticationcode", "{\"result\":1}");
        assertEquals("success", RemoteRun.poll(results));

        remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.VOLUME_UP.getValue()));
        assertEquals("/remoteapp/tv/remote_service/" + clientId + "/actions/sendkey KEY_VOLUMEUP", next("/sendkey"));
    }

    @Test
    public void tvThatRefusesTheConnectionEndsInFailure() throws Exception {
        connect(null);
        assertEquals("failure", RemoteRun.poll(results));
    }
}
