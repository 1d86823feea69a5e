/*
 * Checks a remote that is found by an SSDP search rather than by a typed address. SsdpTv answers
 * the search for the DIAL service type with a location on a MockWebServer. That server's
 * dispatcher returns the same description XML for every request. The app reads this description
 * during the search and lists the TV; after taps on the listed entry and on volume up, it posts
 * the key to the description server.
 */
package com.pelsalio.sharp_remote.remotecontrol;

import static org.junit.Assert.assertEquals;

import com.pelsalio.sharp_remote.RemoteRun;
import com.pelsalio.sharp_remote.SsdpTv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A Vestel TV on this machine: it answers the search for DIAL services, and its description
 * server, which names Vestel and its DIAL version, takes the key requests. The Vestel family's
 * connect screen has no typed address, so the user taps the TV that the search lists.
 */
@RunWith(RobolectricTestRunner.class)
public class VestelRemoteTest {

    @Rule
    public final RemoteRun app = new RemoteRun();

    @Test
    public void listedTvWithDialV2TakesVolumeUpOnItsDescriptionPort() throws Exception {
        try (MockWebServer tv = new MockWebServer()) {
            tv.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return new MockResponse().setBody("<?xml version=\"1.0\"?>\n<root><device><manufacturer>Vestel</manufacturer>"
                            + "</device><locale><dial_version>2.0</dial_version><name>Living room</name></locale></root>");
                }
            });
            // Port 0 picks a free port, which is then written into the advertised location URL.
            tv.start(InetAddress.getByName("127.0.0.1"), 0);
            try (SsdpTv dial = new SsdpTv("urn:dial-multiscreen-org:service:dial:1", "http://127.0.0.1:" + tv.getPort() + "/dd.xml")) {
                app.searchTvs("Vestel TV");
                app.tapListedTv();
                app.tap("volume up");
                RecordedRequest key;
                // Skips every GET, however many the search made, and stops at the first request
                // with another method; each wait lasts up to five seconds.
                do {
                    // the search's own reads of the description come first
                    key = tv.takeRequest(5, TimeUnit.SECONDS);
                } while ("GET".equals(key.getMethod()));
                assertEquals("POST /apps/SmartCenter", key.getMethod() + " " + key.getPath());
                assertEquals("<?xml version='1.0' ?><remote><key code='1016'/></remote>", key.getBody().readUtf8());
            }
        }
    }
}
