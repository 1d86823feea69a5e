package com.pelsalio.sharp_remote.remotecontrol;

import static java.util.concurrent.TimeUnit.SECONDS;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A Vestel TV on this machine: its DIAL description server points through Application-URL to its
 * app server, which takes the key requests.
 */
@RunWith(RobolectricTestRunner.class)
public class VestelRemoteTest {

    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    private final MockWebServer description = new MockWebServer();
    private final MockWebServer apps = new MockWebServer();
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        apps.start(InetAddress.getLoopbackAddress(), 0);
        description.start(InetAddress.getLoopbackAddress(), 0);
        description.enqueue(new MockResponse().setHeader("Application-URL", apps.url("/apps/"))
                .setBody(dial("2.0")));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws IOException {
        description.shutdown();
        apps.shutdown();
    }

    private static String dial(String version) {
        return "<?xml version=\"1.0\"?>\n<root><locale><dial_version>" + version
                + "</dial_version><name>Living room</name></locale></root>";
    }

    @Test
    public void dialV2FromTheServiceLocationTakesVolumeUpOnItsApplicationUrlPort() throws Exception {
        VestelRemote remote = (VestelRemote) Utils.getRemoteControl(RemoteType.VESTEL);
        remote.setDeviceName("Vestel - TV");
        remote.setServiceLocation(description.url("/dd.xml").toString());

        assertEquals("connected", connect(remote));
        assertEquals("/dd.xml", description.takeRequest(5, SECONDS).getPath());

        assertFalse(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.HOME.getValue())));
        assertTrue(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.VOLUME_UP.getValue())));
        RecordedRequest key = apps.takeRequest(5, SECONDS);
        assertEquals("POST /apps/SmartCenter", key.getMethod() + " " + key.getPath());
        assertEquals("<?xml version='1.0' ?><remote><key code='1016'/></remote>", key.getBody().readUtf8());
    }

    @Test
    public void dialV1DescriptionFromDiscoveryTakesPowerOnTheGivenPort() throws Exception {
        VestelRemote remote = (VestelRemote) Utils.getRemoteControl(RemoteType.TOSHIBA);
        remote.setDeviceName("Toshiba - TV");
        remote.setPort(apps.getPort());
        remote.setServiceLocationXML(dial("1.0"));

        assertEquals("connected", connect(remote));

        assertTrue(remote.tryToTransmitButton(new RemoteButton(ButtonKeyCode.POWER.getValue())));
        RecordedRequest key = apps.takeRequest(5, SECONDS);
        assertEquals("POST /apps/vr/remote", key.getMethod() + " " + key.getPath());
        assertEquals("<?xml version=\"1.0\" ?><remote><key code=\"1012\"/></remote>", key.getBody().readUtf8());
        assertEquals(0, description.getRequestCount());
    }

    private String connect(VestelRemote remote) throws InterruptedException {
        final AtomicReference<String> result = new AtomicReference<>();
        activity.setRemoteControl(remote);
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
        for (int i = 0; i < 500 && result.get() == null; i++) {
            StandInTv.idle();
        }
        return result.get();
    }
}
