/*
 * Runs the app's HTTP-based remotes against MockWebServer instances bound to the loopback address,
 * each on its protocol's fixed port, and drives the UI through the RemoteRun rule. Each test
 * queues or dispatches replies, then checks the app's requests in order with takeRequest, which
 * returns null if nothing arrives in time. The tests cover plain key and launch requests, and a
 * fallback that reads the device name from a device-info reply. They also cover PIN pairing, where
 * a cookie or token returned by the TV is sent with later keys. Last is a status refresh that
 * pairs again once the forgetting flag makes the dispatcher refuse the token.
 */
package com.pelsalio.sharp_remote.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelsalio.sharp_remote.MainActivity;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.RemoteRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Roku (ECP), Sony (IRCC) and Vizio (SmartCast) TVs stand in on 127.0.0.1 at their protocol's
 * port; a user picks the remote, types the address, pairs where the TV asks and taps the remote.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTvRemotesTest {

    @Rule
    public final RemoteRun app = new RemoteRun();

    /** The Vizio TV takes only its own token, and takes none once this is set. */
    private volatile boolean forgetting;

    /**
     * Queues one empty 200 reply per expected request; start binds before returning, so the app
     * can connect straight away.
     */
    private static MockWebServer tv(int port, int answers) throws Exception {
        MockWebServer tv = new MockWebServer();
        for (int i = 0; i < answers; i++) {
            tv.enqueue(new MockResponse());
        }
        tv.start(InetAddress.getByName("127.0.0.1"), port);
        return tv;
    }

    /**
     * Returns "METHOD path"; if nothing arrives within five seconds, request is null and the test
     * ends with a NullPointerException.
     */
    private static String take(MockWebServer tv) throws InterruptedException {
        RecordedRequest request = tv.takeRequest(5, TimeUnit.SECONDS);
        return request.getMethod() + " " + request.getPath();
    }

    @Test
    public void rokuTvTakesKeysAndLaunchesNetflixAndYouTube() throws Exception {
        // Four empty replies cover the device-info query and the three taps.
        try (MockWebServer tv = tv(8060, 4)) {
            app.searchTvs("Roku TV");
            app.typeAddress("127.0.0.1");
            assertEquals("GET /query/device-info", take(tv));
            app.tap("volume up");
            assertEquals("POST /keypress/VolumeUp", take(tv));
            app.tap("netflix");
            assertEquals("POST /launch/12", take(tv));
            app.tap("youtube");
            assertEquals("POST /launch/837", take(tv));
        }
    }

    @Test
    public void sharpTvWithoutIpControlFallsBackToRokuNamedAsTheTvNamesItself() throws Exception {
        // Only port 8060 is served, so the app ends up on that remote, and the one reply supplies
        // the name shown in the header.
        try (MockWebServer tv = new MockWebServer()) {
            tv.enqueue(new MockResponse().setBody("<device-info><friendly-device-name>Den TV</friendly-device-name></device-info>"));
            tv.start(InetAddress.getByName("127.0.0.1"), 8060);
            MainActivity activity = app.searchTvs("Sharp TV");
            app.typeAddress("127.0.0.1");
            // Waits for both the destination and the header view, because the name arrives after
            // navigation.
            RemoteRun.waitFor(() -> app.destination() == R.id.nav_remote && activity.findViewById(R.id.connection_status_text) != null);
            TextView header = activity.findViewById(R.id.connection_status_text);
            // The name is shown with one space on each side.
            assertEquals(" Den TV ", header.getText().toString());
        }
    }

    @Test
    public void sonyTvPairsByPinThenTakesIrccCodesWithItsCookie() throws Exception {
        try (MockWebServer tv = new MockWebServer()) {
            // The first reply, a 401, makes the app ask for a PIN; the second sets the auth
            // cookie; the third answers the key.
            tv.enqueue(new MockResponse().setResponseCode(401));
            tv.enqueue(new MockResponse().addHeader("Set-Cookie", "auth=c00k1e; Path=/sony/"));
            tv.enqueue(new MockResponse());
            tv.start(InetAddress.getByName("127.0.0.1"), 80);
            app.searchTvs("Sony TV");
            app.typeAddress("127.0.0.1");
            RecordedRequest register = tv.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/sony/accessControl", register.getPath());
            // The first registration goes out without credentials.
            assertNull(register.getHeader("Authorization"));
            assertTrue(register.getBody().readUtf8().contains("\"method\":\"actRegister\""));

            app.enterPin("4321");
            // Basic credentials with an empty user name and the PIN as the password, that is
            // base64 of ":4321".
            String credentials = Base64.getEncoder().encodeToString(":4321".getBytes("UTF-8"));
            assertEquals("Basic " + credentials, tv.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));

            app.tap("volume up");
            RecordedRequest volumeUp = tv.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST /sony/IRCC", volumeUp.getMethod() + " " + volumeUp.getPath());
            // Only the cookie's name and value come back, without its Path attribute.
            assertEquals("auth=c00k1e", volumeUp.getHeader("Cookie"));
            assertEquals("\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"", volumeUp.getHeader("SOAPACTION"));
            assertTrue(volumeUp.getBody().readUtf8().contains("<IRCCCode>AAAAAQAAAAEAAAASAw==</IRCCCode>"));
        }
    }

    @Test
    public void vizioTvPairsByPinAndARefreshReusesTheTokenUntilTheTvRefusesIt() throws Exception {
        // A generated certificate whose subject alternative name is the loopback IP, so hostname
        // checks against that IP can pass.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        try (MockWebServer tv = new MockWebServer()) {
            // The second argument false means the server does not act as a tunnelling proxy.
            tv.useHttps(certificates.sslSocketFactory(), false);
            tv.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // Routes by path rather than by queue. The pairing paths always succeed. Any
                    // other path succeeds only when its AUTH header holds the token the pair reply
                    // gave out and forgetting is false. Otherwise the reply is an
                    // INVALID_AUTH_TOKEN status, still with HTTP 200.
                    switch (request.getPath()) {
                        case "/pairing/start":
                            return success("{\"PAIRING_REQ_TOKEN\":42,\"CHALLENGE_TYPE\":1}");
                        case "/pairing/pair":
                            return success("{\"AUTH_TOKEN\":\"t0k3n\"}");
                        default:
                            return !forgetting && "t0k3n".equals(request.getHeader("AUTH")) ? success(null)
                                    : new MockResponse().setBody("{\"STATUS\":{\"RESULT\":\"INVALID_AUTH_TOKEN\"}}");
                    }
                }
            });
            tv.start(InetAddress.getByName("127.0.0.1"), 7345);
            app.searchTvs("Vizio TV");
            app.typeAddress("127.0.0.1");
            assertEquals("PUT /pairing/start", take(tv));
            app.enterPin("1234");
            RecordedRequest pair = tv.takeRequest(5, TimeUnit.SECONDS);
            String pairBody = pair.getBody().readUtf8();
            // The pair request must echo the PIN and the request token 42 from the start reply;
            // the body is printed if the check fails.
            assertTrue(pairBody, pairBody.contains("\"RESPONSE_VALUE\":\"1234\"") && pairBody.contains("\"PAIRING_REQ_TOKEN\":42"));

            app.tap("volume up");
            RecordedRequest volumeUp = tv.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("PUT /key_command/", volumeUp.getMethod() + " " + volumeUp.getPath());
            assertEquals("t0k3n", volumeUp.getHeader("AUTH"));
            assertEquals("{\"KEYLIST\":[{\"CODESET\":5,\"CODE\":1,\"ACTION\":\"KEYPRESS\"}]}", volumeUp.getBody().readUtf8());
            // Vizio has no Netflix key: nothing is sent
            app.tap("netflix");
            // No request within 300 ms shows the tap sent nothing.
            assertNull(tv.takeRequest(300, TimeUnit.MILLISECONDS));

            // Clicking the status makes one power-mode GET with the valid token; the null that
            // follows shows no pairing started.
            app.click(R.id.connection_status);
            assertEquals("GET /state/device/power_mode", take(tv));
            assertNull(tv.takeRequest(300, TimeUnit.MILLISECONDS));

            // From here every token is refused, so the refresh's GET fails and the app starts
            // pairing again, without an AUTH header.
            forgetting = true;
            app.click(R.id.connection_status);
            assertEquals("GET /state/device/power_mode", take(tv));
            RecordedRequest again = tv.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/pairing/start", again.getPath());
            assertNull(again.getHeader("AUTH"));
            // once the PIN is accepted, the user is back on the remote screen
            app.enterPin("5678");
            assertEquals("PUT /pairing/pair", take(tv));
            app.tap("volume up");
            assertEquals("PUT /key_command/", take(tv));
        }
    }

    /**
     * Wraps an optional ITEM in the SUCCESS status envelope; success(null) gives
     * {"STATUS":{"RESULT":"SUCCESS"}}.
     */
    private static MockResponse success(String item) {
        return new MockResponse().setBody("{\"STATUS\":{\"RESULT\":\"SUCCESS\"}" + (item == null ? "" : ",\"ITEM\":" + item) + "}");
    }
}
