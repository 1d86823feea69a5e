package com.pelsalio.sharp_remote.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.MainActivity;
import com.pelsalio.sharp_remote.R;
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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Roku (ECP), Sony (IRCC) and Vizio (SmartCast) remotes, connected as ConnectFragment does, against
 * stand-in TVs on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTvRemotesTest {

    private MainActivity activity;
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final ICallback callback = new ICallback() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onFailure() {
            results.add("failure");
        }
    };

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void rokuConnectsAndSendsKeypresses() throws Exception {
        try (MockWebServer tv = new MockWebServer()) {
            for (int i = 0; i < 3; i++) {
                tv.enqueue(new MockResponse());
            }
            tv.start(InetAddress.getByName("127.0.0.1"), 8060);
            IRemoteControl remote = connect(Utils.getRemoteControl(RemoteType.ROKU));
            assertEquals("success", awaitResult());
            assertEquals("GET /query/device-info", line(tv.takeRequest()));

            assertEquals("POST /keypress/VolumeUp", line(press(remote, ButtonKeyCode.VOLUME_UP, tv)));
            assertEquals("POST /keypress/Power", line(press(remote, ButtonKeyCode.POWER, tv)));
            assertUnmappedSendsNothing(remote, tv);
        }
    }

    @Test
    public void sonyPairsByPinAndSendsIrccCodesWithItsCookie() throws Exception {
        try (MockWebServer tv = new MockWebServer()) {
            tv.enqueue(new MockResponse().setResponseCode(401));
            tv.enqueue(new MockResponse().addHeader("Set-Cookie", "auth=c00k1e; Path=/sony/"));
            tv.enqueue(new MockResponse());
            tv.enqueue(new MockResponse());
            tv.start(InetAddress.getByName("127.0.0.1"), 0);
            SonyRemote remote = (SonyRemote) Utils.getRemoteControl(RemoteType.SONY);
            remote.setPort(tv.getPort());
            connect(remote);
            RecordedRequest register = tv.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST /sony/accessControl", line(register));
            assertNull(register.getHeader("Authorization"));
            assertTrue(register.getBody().readUtf8().contains("\"method\":\"actRegister\""));

            enterPin("4321");
            assertEquals("success", awaitResult());
            String credentials = Base64.getEncoder().encodeToString(":4321".getBytes("UTF-8"));
            assertEquals("Basic " + credentials, tv.takeRequest().getHeader("Authorization"));

            RecordedRequest volumeUp = press(remote, ButtonKeyCode.VOLUME_UP, tv);
            assertEquals("POST /sony/IRCC", line(volumeUp));
            assertEquals("auth=c00k1e", volumeUp.getHeader("Cookie"));
            assertEquals("\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"", volumeUp.getHeader("SOAPACTION"));
            assertTrue(volumeUp.getBody().readUtf8().contains("<IRCCCode>AAAAAQAAAAEAAAASAw==</IRCCCode>"));
            assertTrue(press(remote, ButtonKeyCode.POWER, tv).getBody().readUtf8().contains("<IRCCCode>AAAAAQAAAAEAAAAVAw==</IRCCCode>"));
            assertUnmappedSendsNothing(remote, tv);
        }
    }

    @Test
    public void vizioPairsByPinAndSendsKeyCommandsWithItsToken() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        try (MockWebServer tv = new MockWebServer()) {
            tv.useHttps(certificates.sslSocketFactory(), false);
            tv.enqueue(success("{\"PAIRING_REQ_TOKEN\":42,\"CHALLENGE_TYPE\":1}"));
            tv.enqueue(success("{\"AUTH_TOKEN\":\"t0k3n\"}"));
            tv.enqueue(success(null));
            tv.enqueue(success(null));
            tv.start(InetAddress.getByName("127.0.0.1"), 7345);
            IRemoteControl remote = connect(Utils.getRemoteControl(RemoteType.VIZIO));
            assertEquals("PUT /pairing/start", line(tv.takeRequest(5, TimeUnit.SECONDS)));

            enterPin("1234");
            assertEquals("success", awaitResult());
            RecordedRequest pair = tv.takeRequest();
            assertEquals("PUT /pairing/pair", line(pair));
            String pairBody = pair.getBody().readUtf8();
            assertTrue(pairBody, pairBody.contains("\"RESPONSE_VALUE\":\"1234\"") && pairBody.contains("\"PAIRING_REQ_TOKEN\":42"));

            RecordedRequest volumeUp = press(remote, ButtonKeyCode.VOLUME_UP, tv);
            assertEquals("PUT /key_command/", line(volumeUp));
            assertEquals("t0k3n", volumeUp.getHeader("AUTH"));
            assertEquals("{\"KEYLIST\":[{\"CODESET\":5,\"CODE\":1,\"ACTION\":\"KEYPRESS\"}]}", volumeUp.getBody().readUtf8());
            assertEquals("{\"KEYLIST\":[{\"CODESET\":11,\"CODE\":2,\"ACTION\":\"KEYPRESS\"}]}", press(remote, ButtonKeyCode.POWER, tv).getBody().readUtf8());
            assertUnmappedSendsNothing(remote, tv);
        }
    }

    @Test
    public void tvThatIsNotListeningFailsTheConnect() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        for (RemoteType type : new RemoteType[]{RemoteType.ROKU, RemoteType.SONY, RemoteType.VIZIO}) {
            IRemoteControl remote = Utils.getRemoteControl(type);
            if (remote instanceof SonyRemote) {
                ((SonyRemote) remote).setPort(closedPort);
            }
            connect(remote);
            assertEquals(type.getValue(), "failure", awaitResult());
            assertFalse(remote.isConnected());
        }
    }

    private IRemoteControl connect(IRemoteControl remote) {
        remote.setDeviceName("Living room");
        activity.setRemoteControl(remote);
        remote.connect("127.0.0.1", activity, callback);
        return remote;
    }

    private String awaitResult() throws InterruptedException {
        for (int i = 0; i < 250 && results.isEmpty(); i++) {
            StandInTv.idle();
        }
        return results.poll();
    }

    /**
     * Types the PIN on the pairing screen the remote opened, and taps OK.
     */
    private void enterPin(String pin) throws InterruptedException {
        for (int i = 0; i < 250 && activity.getNavigation().getCurrentDestination().getId() != R.id.nav_pairing; i++) {
            StandInTv.idle();
        }
        StandInTv.idle();
        ((EditText) activity.findViewById(R.id.pairing_pin)).setText(pin);
        activity.findViewById(R.id.pairing_ok).performClick();
    }

    private static RecordedRequest press(IRemoteControl remote, ButtonKeyCode key, MockWebServer tv) throws InterruptedException {
        assertTrue(key.name(), remote.tryToTransmitButton(new RemoteButton(key.getValue())));
        return tv.takeRequest(5, TimeUnit.SECONDS);
    }

    private static void assertUnmappedSendsNothing(IRemoteControl remote, MockWebServer tv) throws InterruptedException {
        assertFalse(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.QMENU.getValue())));
        assertNull(tv.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    private static String line(RecordedRequest request) {
        return request.getMethod() + " " + request.getPath();
    }

    private static MockResponse success(String item) {
        return new MockResponse().setBody("{\"STATUS\":{\"RESULT\":\"SUCCESS\"}" + (item == null ? "" : ",\"ITEM\":" + item) + "}");
    }
}
