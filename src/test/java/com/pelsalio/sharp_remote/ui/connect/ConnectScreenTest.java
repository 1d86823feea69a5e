package com.pelsalio.sharp_remote.ui.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsalio.sharp_remote.MainActivity;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.StandInTv;
import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.remotecontrol.IRemoteControl;
import com.pelsalio.sharp_remote.service.RemoteProcessingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * The connect screen, the Android TV remote and the PIN screen, with TVs that a test stands in for.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {

    /** The app as it is, noting each remote control it is given and the retries of the one before. */
    public static class RecordingActivity extends MainActivity {
        final List<String> controls = new CopyOnWriteArrayList<>();

        @Override
        public void setRemoteControl(IRemoteControl remoteControl) {
            IRemoteControl before = getRemoteControl();
            controls.add(remoteControl.getClass().getSimpleName() + ":" + (before == null ? 0 : before.getConnectionRetries()));
            super.setRemoteControl(remoteControl);
        }
    }

    private DatagramSocket silentSsdp;

    @Before
    public void setUp() throws Exception {
        System.setProperty("tvremote.mdns.address", "127.0.0.1");
        // ConnectSDK's SSDP search goes to a port of this test, where nothing answers
        silentSsdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty("connectsdk.ssdp.target", "127.0.0.1:" + silentSsdp.getLocalPort());
    }

    @After
    public void tearDown() {
        System.clearProperty("tvremote.mdns.address");
        System.clearProperty("connectsdk.ssdp.target");
        silentSsdp.close();
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static <T extends MainActivity> T openConnectScreen(Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        activity.getNavigation().navigate(R.id.nav_connect);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    private static int destination(MainActivity activity) {
        return activity.getNavigation().getCurrentDestination().getId();
    }

    private static boolean shows(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void typeInManualDialog(MainActivity activity, String address) {
        View link = activity.findViewById(R.id.text_cannot_find_device);
        assertTrue(link.isShown());
        link.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.row_manually_input_edit_text)).setText(address);
        dialog.findViewById(R.id.connect_manually).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Runs the main looper, its clock a little ahead each time, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lists the TV that mDNS announces, taps it and lets the TV ask for pairing. */
    private static MainActivity tapDiscoveredTvThatAsksForPairing(StandInTv tv) throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        MainActivity activity = openConnectScreen(MainActivity.class);
        ListView hubs = activity.findViewById(R.id.hubs);
        waitFor(() -> hubs.isShown() && hubs.getChildCount() == 1);
        View item = hubs.getChildAt(0);
        assertEquals("Living Room TV", ((TextView) item.findViewById(R.id.list_item_hub)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) item.findViewById(R.id.list_item_hub_ip)).getText().toString());

        shadowOf(hubs).performItemClick(0);
        tv.send("PAIRING_REQUIRED");
        waitFor(() -> destination(activity) == R.id.nav_pairing);
        return activity;
    }

    @Test
    public void discoveredAndroidTvPairsByPinThenTakesKeysAndIntents() throws Exception {
        try (StandInTv tv = new StandInTv();
             JmDNS tvDns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "stand-in-tv")) {
            tvDns.registerService(ServiceInfo.create("_androidtvremote._tcp.local.", "Living Room TV", tv.port(), ""));
            MainActivity activity = tapDiscoveredTvThatAsksForPairing(tv);
            // an empty PIN is not sent
            activity.findViewById(R.id.pairing_ok).performClick();
            ((EditText) activity.findViewById(R.id.pairing_pin)).setText("1234");
            activity.findViewById(R.id.pairing_ok).performClick();
            assertEquals("SECRET 1234", tv.next());

            tv.send("CONNECTED");
            waitFor(() -> destination(activity) == R.id.nav_remote);
            ImageView image = activity.findViewById(R.id.remoteImage);
            waitFor(() -> image.getDrawable() != null);
            StandInTv.idle();
            Rect power = null;
            for (RemoteButton button : new RemoteProcessingService(activity).processButtons("rc_01", image.getWidth(), image.getHeight())) {
                if ("KEYCODE_POWER".equals(button.getKeyCode())) {
                    power = button.getRect();
                }
            }
            activity.findViewById(R.id.remoteButtons).dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, power.exactCenterX(), power.exactCenterY(), 0));
            assertEquals("KEY " + KeyEvent.KEYCODE_POWER + " " + KeyEvent.ACTION_DOWN, tv.next());
            assertEquals("KEY " + KeyEvent.KEYCODE_POWER + " " + KeyEvent.ACTION_UP, tv.next());

            // no remote layout has a Netflix key: the button goes to the control as the remote screen hands it on
            assertTrue(activity.getRemoteControl().tryToTransmitButton(new RemoteButton("NETFLIX")));
            Intent netflix = Intent.parseUri(tv.next().substring("INTENT ".length()), 0);
            assertEquals("nflx://www.netflix.com/", netflix.getDataString());
            assertEquals(Intent.ACTION_VIEW, netflix.getAction());
        }
    }

    @Test
    public void cancelOnThePinScreenTellsTheTvAndGoesBack() throws Exception {
        try (StandInTv tv = new StandInTv();
             JmDNS tvDns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "stand-in-tv")) {
            tvDns.registerService(ServiceInfo.create("_androidtvremote._tcp.local.", "Living Room TV", tv.port(), ""));
            MainActivity activity = tapDiscoveredTvThatAsksForPairing(tv);
            activity.findViewById(R.id.pairing_cancel).performClick();
            assertEquals("CANCEL_PAIRING", tv.next());
            assertEquals(R.id.nav_connect, destination(activity));
        }
    }

    @Test
    public void manualDialogRejectsAnInvalidOrEmptyAddress() {
        network(ConnectivityManager.TYPE_WIFI);
        MainActivity activity = openConnectScreen(MainActivity.class);
        IRemoteControl before = activity.getRemoteControl();
        String invalid = activity.getString(R.string.invalid_ip_address);
        for (String typed : new String[]{"300.1.2.3", ""}) {
            assertFalse(shows(activity.getWindow().getDecorView(), invalid));
            typeInManualDialog(activity, typed);
            assertTrue(typed, shows(activity.getWindow().getDecorView(), invalid));
            assertSame(before, activity.getRemoteControl());
            assertEquals(RemoteType.SHARP, activity.getRemoteType());
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void typedAddressWithNothingListeningRunsTheSharpLadderToItsEnd() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        RecordingActivity activity = openConnectScreen(RecordingActivity.class);
        // a loopback address where no other test's stand-in listens
        typeInManualDialog(activity, "127.0.0.2");
        String wrong = activity.getString(R.string.something_went_wrong);
        waitFor(() -> shows(activity.getWindow().getDecorView(), wrong));
        // the Sharp remote, its five retries counted when the Roku fallback takes over, the
        // Android fallback, and the default remote given back at the end
        assertEquals(Arrays.asList("AndroidBasedSmartRemote:0", "SharpRemote:0", "RokuRemote:6",
                "AndroidBasedSmartRemote:0", "AndroidBasedSmartRemote:0"), activity.controls);
        assertEquals(RemoteType.SHARP, activity.getRemoteType());
        assertFalse(activity.getRemoteControl().isConnected());
    }

    @Test
    public void withoutWifiThenWithoutDevicesTheMatchingOverlayShows() throws Exception {
        MainActivity activity = openConnectScreen(MainActivity.class);
        assertTrue(activity.findViewById(R.id.no_wifi_error_overlay).isShown());
        assertFalse(activity.findViewById(R.id.hubs).isShown());

        network(ConnectivityManager.TYPE_WIFI);
        Thread.sleep(250);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.findViewById(R.id.no_wifi_error_overlay).isShown());
        assertTrue(activity.findViewById(R.id.no_devices_error_overlay).isShown());
        assertTrue(((TextView) activity.findViewById(R.id.no_devices_error_status)).getText().toString()
                .startsWith(activity.getString(R.string.searching_for_devices_on_network)));
    }
}
