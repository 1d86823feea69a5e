/*
 * Exercises the connect flow end to end over real loopback sockets. TVs are announced by mDNS
 * through RemoteRun.announceAndroidTv, answered over SSDP by SsdpTv, or reached at a typed
 * address. Each TV (StandInTv or ConnectSdkTv) queues every line the app writes, and the test
 * reads those lines with next() and replies with send(). A test first launches the activity and
 * opens the connect screen. It waits with RemoteRun.waitFor until the expected destination and its
 * views exist, and only then exchanges lines in the order the app's protocol needs.
 * RecordingActivity logs every remote control the app installs, so the fallback sequence can be
 * compared as a list. Try-with-resources closes each TV and announcement at the end of its test.
 */
package com.pelsalio.sharp_remote.ui.connect;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.pelsalio.sharp_remote.MainActivity;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.RemoteRun;
import com.pelsalio.sharp_remote.SsdpTv;
import com.pelsalio.sharp_remote.StandInTv;
import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.remotecontrol.AndroidBasedSmartRemote;
import com.pelsalio.sharp_remote.remotecontrol.IRemoteControl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;

/**
 * The connect screen, the Android TV remote, the TVs that ConnectSDK reaches (LG, Amazon) and the
 * PIN screen, with TVs that a test stands in for.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {

    /** The app as it is, noting each remote control it is given and the retries of the one before. */
    public static class RecordingActivity extends MainActivity {
        /**
         * The list can be appended to from threads other than the test thread while the test reads
         * it.
         */
        final List<String> controls = new CopyOnWriteArrayList<>();

        @Override
        public void setRemoteControl(IRemoteControl remoteControl) {
            IRemoteControl before = getRemoteControl();
            // An entry reads "<simple class name>:<retries of the control it replaces>", with 0
            // when there was none before. For example, "RokuRemote:6" is logged when a RokuRemote
            // replaces a control that had counted 6 retries. The entry is logged before super
            // runs, so getRemoteControl still returns the outgoing control.
            controls.add(remoteControl.getClass().getSimpleName() + ":" + (before == null ? 0 : before.getConnectionRetries()));
            super.setRemoteControl(remoteControl);
        }
    }

    @Rule
    public final RemoteRun app = new RemoteRun();

    /** Opens the connect screen from the drawer, as a user does. */
    private <T extends MainActivity> T openConnectScreen(Class<T> activityClass) {
        T activity = app.launch(activityClass);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_connect, 0);
        // One second of looper time lets the navigation and the screen's start-up work run before
        // the caller inspects the screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    /** Lists the TV that mDNS announces, taps it and lets the TV ask for pairing. */
    private MainActivity tapDiscoveredTvThatAsksForPairing(StandInTv tv) throws Exception {
        // Without this, the screen shows its no-Wi-Fi overlay instead of the list, as
        // withoutWifiThenWithoutDevicesTheMatchingOverlayShows checks.
        RemoteRun.wifi();
        MainActivity activity = openConnectScreen(MainActivity.class);
        app.tapListedTv();
        // Row 0 must carry the name and the loopback address from the mDNS announcement.
        View item = ((ListView) activity.findViewById(R.id.hubs)).getChildAt(0);
        assertEquals("Living Room TV", ((TextView) item.findViewById(R.id.list_item_hub)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) item.findViewById(R.id.list_item_hub_ip)).getText().toString());
        // After this reply, the app must move to the PIN screen. Waiting for both the destination
        // and the cancel view covers the gap between navigating and inflating the screen.
        tv.send("PAIRING_REQUIRED");
        RemoteRun.waitFor(() -> app.destination() == R.id.nav_pairing && activity.findViewById(R.id.pairing_cancel) != null);
        return activity;
    }

    /** Pairs with the TV that mDNS announces by PIN: the remote screen, with the TV connected. */
    private MainActivity connectAndroidTv(StandInTv tv) throws Exception {
        MainActivity activity = tapDiscoveredTvThatAsksForPairing(tv);
        // an empty PIN is not sent
        app.enterPin("");
        // Had the empty PIN been sent, tv.next() would return it first and the "SECRET 1234" check
        // would fail.
        app.enterPin("1234");
        assertEquals("SECRET 1234", tv.next());
        tv.send("CONNECTED");
        RemoteRun.waitFor(() -> app.destination() == R.id.nav_remote && activity.findViewById(R.id.connection_status) != null);
        return activity;
    }

    @Test
    public void discoveredAndroidTvPairsByPinThenTakesKeysAndIntents() throws Exception {
        // Resources close in reverse order, so the mDNS announcement ends before the TV's socket
        // is closed.
        try (StandInTv tv = new StandInTv(); JmDNS tvDns = RemoteRun.announceAndroidTv(tv)) {
            connectAndroidTv(tv);
            app.tap("power");
            // One tap is expected to arrive as two lines: a key-down, then a key-up with the same
            // key code.
            assertEquals("KEY " + KeyEvent.KEYCODE_POWER + " " + KeyEvent.ACTION_DOWN, tv.next());
            assertEquals("KEY " + KeyEvent.KEYCODE_POWER + " " + KeyEvent.ACTION_UP, tv.next());

            app.tap("netflix");
            // The line is "INTENT " followed by an intent URI. Stripping the prefix and parsing
            // with flags 0 gives back the app's Intent, so its data and action can be compared.
            Intent netflix = Intent.parseUri(tv.next().substring("INTENT ".length()), 0);
            assertEquals("nflx://www.netflix.com/", netflix.getDataString());
            assertEquals(Intent.ACTION_VIEW, netflix.getAction());
        }
    }

    @Test
    public void headerTapFindsAnLgAtTheSameAddressWhichTakesThePinAndTheCancel() throws Exception {
        try (StandInTv tv = new StandInTv(); JmDNS tvDns = RemoteRun.announceAndroidTv(tv)) {
            MainActivity activity = connectAndroidTv(tv);
            try (ConnectSdkTv lg = new ConnectSdkTv("127.0.0.1")) {
                // Tapping the connection header is expected to open a ConnectSDK connection to the
                // device found at that address, which then asks for a PIN.
                app.click(R.id.connection_status);
                assertTrue(lg.next().startsWith("HELLO "));
                lg.send("PAIRING_REQUIRED PIN_CODE");
                app.enterPin("4321");
                assertEquals(R.id.nav_pairing_connect_sdk, app.destination());
                assertEquals("PAIR 4321", lg.next());
                app.click(R.id.pairing_cancel);
                assertEquals("CANCEL_PAIRING", lg.next());
            }
            // the Android TV got neither and is still the connected remote
            assertEquals(R.id.nav_remote, app.destination());
            assertTrue(activity.getRemoteControl() instanceof AndroidBasedSmartRemote);
            app.tap("power");
            assertEquals("KEY " + KeyEvent.KEYCODE_POWER + " " + KeyEvent.ACTION_DOWN, tv.next());
        }
    }

    @Test
    public void cancelOnThePinScreenTellsTheTvAndGoesBack() throws Exception {
        try (StandInTv tv = new StandInTv(); JmDNS tvDns = RemoteRun.announceAndroidTv(tv)) {
            tapDiscoveredTvThatAsksForPairing(tv);
            app.click(R.id.pairing_cancel);
            assertEquals("CANCEL_PAIRING", tv.next());
            assertEquals(R.id.nav_connect, app.destination());
        }
    }

    @Test
    public void manualDialogRejectsAnInvalidOrEmptyAddress() {
        RemoteRun.wifi();
        MainActivity activity = openConnectScreen(MainActivity.class);
        IRemoteControl before = activity.getRemoteControl();
        String invalid = activity.getString(R.string.invalid_ip_address);
        // Both inputs run the same checks: the error appears, the remote control object stays the
        // same, and the remote type stays SHARP. Five seconds of looper time let the message go
        // away, so the check at the top of the next pass can hold.
        for (String typed : new String[]{"300.1.2.3", ""}) {
            assertFalse(app.shows(invalid));
            app.typeAddress(typed);
            assertTrue(typed, app.shows(invalid));
            assertSame(before, activity.getRemoteControl());
            assertEquals(RemoteType.SHARP, activity.getRemoteType());
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void typedAddressWithNothingListeningRunsTheSharpLadderToItsEnd() throws Exception {
        RemoteRun.wifi();
        RecordingActivity activity = openConnectScreen(RecordingActivity.class);
        // a loopback address where no other test's stand-in listens
        app.typeAddress("127.0.0.2");
        String wrong = activity.getString(R.string.something_went_wrong);
        RemoteRun.waitFor(() -> app.shows(wrong));
        // the Sharp remote, its five retries counted when the Roku fallback takes over, the
        // Android fallback, and the default remote given back at the end
        assertEquals(Arrays.asList("AndroidBasedSmartRemote:0", "SharpRemote:0", "RokuRemote:6",
                "AndroidBasedSmartRemote:0", "AndroidBasedSmartRemote:0"), activity.controls);
        assertEquals(RemoteType.SHARP, activity.getRemoteType());
        // The remote type returns to SHARP and the control left in place is not connected.
        assertFalse(activity.getRemoteControl().isConnected());
        // each retry reads "Connection attempt <n>"
        assertEquals("Connection attempt ", activity.getString(R.string.connect_attempt));
    }

    @Test
    public void everyTypedRemoteThatFindsNoTvEndsItsLadderWithAnError() throws Exception {
        // Each model gets a fresh activity and its own search, so one model's failed ladder cannot
        // affect the next.
        for (String model : new String[]{"Samsung TV", "Hisense TV", "Fire TV", "Panasonic TV", "Sony TV",
                "Vizio TV", "Philips TV", "Sky Q", "Roku TV"}) {
            MainActivity activity = app.launch();
            app.searchTvs(model);
            app.typeAddress("127.0.0.2");
            String wrong = activity.getString(R.string.something_went_wrong);
            RemoteRun.waitFor(() -> app.shows(wrong));
            assertFalse(model, activity.getRemoteControl().isConnected());
        }
    }

    @Test
    public void withoutWifiThenWithoutDevicesTheMatchingOverlayShows() throws Exception {
        MainActivity activity = openConnectScreen(MainActivity.class);
        // Wi-Fi has not been switched on yet, so the no-Wi-Fi overlay hides the device list.
        assertTrue(activity.findViewById(R.id.no_wifi_error_overlay).isShown());
        assertFalse(activity.findViewById(R.id.hubs).isShown());

        RemoteRun.wifi();
        Thread.sleep(250);
        // The connectivity broadcast makes the screen check the network again. Idling delivers it,
        // so the no-devices overlay and its searching status replace the no-Wi-Fi one.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.findViewById(R.id.no_wifi_error_overlay).isShown());
        assertTrue(activity.findViewById(R.id.no_devices_error_overlay).isShown());
        assertTrue(((TextView) activity.findViewById(R.id.no_devices_error_status)).getText().toString()
                .startsWith(activity.getString(R.string.searching_for_devices_on_network)));
    }

    @Test
    public void lgFoundOnlyByTheConnectSdkSearchIsListedThenPairsByPinAfterACancelAndTakesVolumeUp() throws Exception {
        try (ConnectSdkTv lg = new ConnectSdkTv("127.0.0.7")) {
            // While quiet, the SSDP responder does not answer, so the first search finds nothing
            // and the no-devices overlay shows. Turning it back on lets a later search list the
            // device.
            lg.ssdp.quiet = true;
            MainActivity activity = app.searchTvs("LG TV");
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(activity.findViewById(R.id.no_devices_error_overlay).isShown());
            lg.ssdp.quiet = false;
            ListView hubs = activity.findViewById(R.id.hubs);
            // Waiting for exactly one row also shows that the device was listed only once.
            RemoteRun.waitFor(() -> hubs.isShown() && hubs.getChildCount() == 1);
            assertEquals("127.0.0.7", ((TextView) hubs.getChildAt(0).findViewById(R.id.list_item_hub_ip)).getText().toString());

            shadowOf(hubs).performItemClick(0);
            assertTrue(lg.next().startsWith("HELLO "));
            lg.send("PAIRING_REQUIRED PIN_CODE");
            // cancelled on the PIN screen, the listed LG connects again at the next tap
            RemoteRun.waitFor(() -> app.destination() == R.id.nav_pairing_connect_sdk
                    && activity.findViewById(R.id.pairing_cancel) != null);
            // Cancelling must send CANCEL_PAIRING. Tapping the same row afterwards must start a
            // fresh connection, which opens with HELLO again.
            app.click(R.id.pairing_cancel);
            assertEquals("CANCEL_PAIRING", lg.next());
            app.tapListedTv();
            assertTrue(lg.next().startsWith("HELLO "));
            lg.send("PAIRING_REQUIRED PIN_CODE");
            app.enterPin("1234");
            assertEquals("PAIR 1234", lg.next());
            // READY completes the connection, so the volume key that follows goes to this TV.
            lg.send("READY");
            app.tap("volume up");
            assertEquals("VolumeControl.volumeUp", lg.next());
        }
    }

    @Test
    public void amazonTvAtATypedAddressWithoutMouseIsDroppedThenRetriedAndTakesVolumeUpAndNetflix() throws Exception {
        // an address of its own, as ConnectSDK keeps each address's device for the later tests
        try (ConnectSdkTv amazon = new ConnectSdkTv("127.0.0.5")) {
            app.searchTvs("Amazon TV");
            app.typeAddress("127.0.0.5");
            assertTrue(amazon.next().startsWith("HELLO "));
            // This capability list has no MouseControl.Connect, which is why the app is expected
            // to drop this connection.
            amazon.send("CAPABILITIES VolumeControl.UpDown Launcher.Netflix");
            amazon.send("READY");
            // the app hangs up on a TV without mouse control, and its retry finds the TV again
            assertTrue(amazon.next().startsWith("HELLO "));
            // On the retried connection the capability list includes mouse control, so the app
            // keeps it and sends the keys to it.
            amazon.send("CAPABILITIES VolumeControl.UpDown Launcher.Netflix MouseControl.Connect");
            amazon.send("READY");
            app.tap("volume up");
            assertEquals("VolumeControl.volumeUp", amazon.next());
            app.tap("netflix");
            assertEquals("Launcher.launchNetflix 70217913", amazon.next());
        }
    }

    /**
     * A TV that ConnectSDK reaches, at the address: answers SSDP searches for its webOS service
     * with a LOCATION on its TCP port, where it serves its description to "GET" and speaks the
     * ConnectSDK stand-in's line protocol to "HELLO".
     */
    private static class ConnectSdkTv implements Closeable {
        /**
         * server takes both description requests and control connections. received queues every
         * line the app writes on a control connection.
         */
        final ServerSocket server;
        final SsdpTv ssdp;
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * control is written by the server's connection thread and read by the test thread's send,
         * so it is volatile. Each new control connection replaces it, which is why send reaches
         * the app's latest connection after a retry.
         */
        volatile OutputStream control;

        ConnectSdkTv(String address) throws IOException {
            // Port 0 picks a free port. Binding to the given loopback address gives each TV its
            // own address, and the SSDP LOCATION is built from that address and port.
            server = new ServerSocket(0, 50, InetAddress.getByName(address));
            ssdp = new SsdpTv("urn:lge-com:service:webos-second-screen:1", "http://" + address + ":" + server.getLocalPort() + "/");
            // Each accepted connection is handed to talk.
            StandInTv.serveEach(server, this::talk);
        }

        private void talk(Socket socket) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8))) {
                // The first line decides the role of the connection: "GET " gets the device
                // description, and anything else becomes the control channel.
                String line = in.readLine();
                OutputStream out = socket.getOutputStream();
                if (line != null && line.startsWith("GET ")) {
                    // Header lines are read and thrown away until the blank line that ends the
                    // request.
                    while (!in.readLine().isEmpty()) {
                        // request headers
                    }
                    // The response is a fixed description with Content-Length set to the body's
                    // UTF-8 byte count and "Connection: close". Returning closes the reader and
                    // with it the socket.
                    byte[] body = "<root><device><friendlyName>TV</friendlyName></device></root>".getBytes(UTF_8);
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(UTF_8));
                    out.write(body);
                    out.flush();
                    return;
                }
                control = out;
                // The loop starts with the line already read, so the opening "HELLO ..." line is
                // queued too, and it runs until the app closes the connection.
                for (; line != null; line = in.readLine()) {
                    received.add(line);
                }
            } catch (IOException closed) {
                // the app or the test hung up
            }
        }

        /**
         * Waits through RemoteRun.poll for the next line the app wrote, in arrival order, across
         * all control connections.
         */
        String next() throws InterruptedException {
            return RemoteRun.poll(received);
        }

        /**
         * Call this only after next() has returned a line from a control connection; control is
         * assigned before that first line is queued, so it is set by then.
         */
        void send(String line) throws IOException {
            control.write((line + "\n").getBytes(UTF_8));
            control.flush();
        }

        @Override
        public void close() throws IOException {
            // The SSDP responder stops before the server socket closes, so nothing new is
            // announced for a port that is no longer open.
            ssdp.close();
            server.close();
        }
    }
}
