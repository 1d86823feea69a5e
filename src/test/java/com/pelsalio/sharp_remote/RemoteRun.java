/*
 * A JUnit rule that drives the app through its screens for a test, keeping the current
 * ActivityController and activity between calls. before uses system properties to point the app's
 * mDNS at loopback and ConnectSDK's SSDP search at an unanswered local socket; after ends the
 * activity, stops discovery and undoes both. The calls build on one another: launch (or
 * chooseRemote, which launches when needed), then searchTvs, then typeAddress or tapListedTv, then
 * enterPin and tap. Every step runs the main looper afterwards, and waitFor and poll keep running
 * it, so callbacks posted to it are delivered while the test waits.
 */
package com.pelsalio.sharp_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.connectsdk.discovery.DiscoveryManager;

import org.eclipse.paho.android.service.MqttService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * A user driving the app for a test, from MainActivity through its screens: picks a remote, looks
 * for TVs, types an address or a PIN and taps the remote's buttons. Waiting runs the main looper,
 * where the app's callbacks arrive. After the test the activity is ended, so a connect screen's
 * discovery stops before the next test.
 */
public class RemoteRun extends ExternalResource {

    /**
     * Kept so end can take the previous activity through pause, stop and destroy; null before the
     * first launch.
     */
    private ActivityController<? extends MainActivity> controller;
    private MainActivity activity;
    private DatagramSocket silentSsdp;

    @Override
    protected void before() throws Exception {
        System.setProperty("tvremote.mdns.address", "127.0.0.1");
        // ConnectSDK's SSDP search goes to a port of this test where nothing answers, unless a
        // stand-in TV points it at itself
        silentSsdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        System.setProperty("connectsdk.ssdp.target", "127.0.0.1:" + silentSsdp.getLocalPort());
    }

    @Override
    protected void after() {
        // Ends the activity first, then the DiscoveryManager singleton, which outlives the
        // activity and would otherwise carry over into the next test.
        end();
        DiscoveryManager.getInstance().stop();
        System.clearProperty("tvremote.mdns.address");
        System.clearProperty("connectsdk.ssdp.target");
        silentSsdp.close();
    }

    private void end() {
        // Guards the first launch, when no controller exists yet.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the app, ending the one started before, and lets the home screen's countdown run. */
    public <T extends MainActivity> T launch(Class<T> activityClass) {
        end();
        // setup takes the activity through create, start and resume and makes it visible.
        ActivityController<T> started = Robolectric.buildActivity(activityClass).setup();
        controller = started;
        activity = started.get();
        // Android binds the MQTT service that the manifest declares; here it is handed in
        MqttService mqtt = Robolectric.setupService(MqttService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, MqttService.class), mqtt.onBind(new Intent()));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        return started.get();
    }

    public MainActivity launch() {
        return launch(MainActivity.class);
    }

    /** The phone is on a Wi-Fi network. */
    public static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Choose remote (from home if there), then the remote of that model: its remote screen. */
    public MainActivity chooseRemote(String model) {
        // Launches lazily, so a test may begin with chooseRemote or searchTvs.
        if (activity == null) {
            launch();
        }
        if (destination() == R.id.nav_home) {
            click(R.id.btn_layout_choose_remote);
        }
        ListView list = activity.findViewById(R.id.remotes_list);
        // Scans the whole list and clicks every item equal to the model; an unknown model clicks
        // nothing, and the assertion below fails with the model as its message.
        for (int i = 0; i < list.getCount(); i++) {
            if (model.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        assertEquals(model, R.id.nav_remote, destination());
        return activity;
    }

    /** On Wi-Fi, chooses the remote and answers its "look for your TV?" dialog with yes. */
    public MainActivity searchTvs(String model) {
        wifi();
        chooseRemote(model);
        // The remote screen shows its redirect dialog under the tag "DialogFrag"; a missing dialog
        // throws NullPointerException here.
        DialogFragment redirect = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogFrag");
        redirect.getDialog().findViewById(R.id.redirect_yes).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_connect_from_nav_remote, destination());
        return activity;
    }

    /** Taps "can't find your TV?" on the connect screen and connects to the typed address. */
    public void typeAddress(String address) {
        View link = activity.findViewById(R.id.text_cannot_find_device);
        // Fails when the connect screen is not showing, for example while the app is still on the
        // remote or pairing screen.
        assertTrue(link.isShown());
        link.performClick();
        // Takes the most recently shown dialog, which is the manual input one the link just
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.row_manually_input_edit_text)).setText(address);
        dialog.findViewById(R.id.connect_manually).performClick();
        // One second of looper time lets the connect attempt start before the caller goes on.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Announces the TV over mDNS as an Android TV named "Living Room TV". */
    public static JmDNS announceAndroidTv(StandInTv tv) throws IOException {
        // The registration stays up until the caller closes the returned JmDNS.
        JmDNS tvDns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "stand-in-tv");
        tvDns.registerService(ServiceInfo.create("_androidtvremote._tcp.local.", "Living Room TV", tv.port(), ""));
        return tvDns;
    }

    /** Waits for the connect screen to list one TV and taps it. */
    public void tapListedTv() throws InterruptedException {
        ListView hubs = activity.findViewById(R.id.hubs);
        // Exactly one row: a second announcement or a leftover TV keeps this waiting until waitFor
        // fails.
        waitFor(() -> hubs.isShown() && hubs.getChildCount() == 1);
        shadowOf(hubs).performItemClick(0);
    }

    /** Taps the listed Android TV, which connects without pairing: back to the remote or touchpad. */
    public void connectListedTv(StandInTv tv) throws Exception {
        tapListedTv();
        tv.send("CONNECTED");
        // The app may land on either the remote or the touchpad, so both count as connected.
        waitFor(() -> destination() == R.id.nav_remote || destination() == R.id.nav_touchpad);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for a PIN screen, types the PIN and taps OK. */
    public void enterPin(String pin) throws InterruptedException {
        // Both the app's own pairing screen and the ConnectSDK one have a pairing_pin field; the
        // null check also covers the view not yet being inflated.
        waitFor(() -> (destination() == R.id.nav_pairing || destination() == R.id.nav_pairing_connect_sdk)
                && activity.findViewById(R.id.pairing_pin) != null);
        ((EditText) activity.findViewById(R.id.pairing_pin)).setText(pin);
        click(R.id.pairing_ok);
    }

    /** Waits for the remote screen and its image, then taps the middle of the named button. */
    public void tap(String name) throws Exception {
        waitFor(() -> destination() == R.id.nav_remote && activity.findViewById(R.id.remoteImage) != null
                && ((ImageView) activity.findViewById(R.id.remoteImage)).getDrawable() != null);
        ShadowLooper.idleMainLooper();
        JSONObject remote;
        // The remote's layout JSON is the raw resource named by getRemoteRawFilePath; a Scanner
        // delimited by \A reads it whole.
        try (InputStream in = activity.getResources().openRawResource(activity.getResources()
                .getIdentifier(activity.getRemoteRawFilePath(), "raw", activity.getPackageName()));
             Scanner scanner = new Scanner(in).useDelimiter("\\A")) {
            remote = new JSONObject(scanner.next());
        }
        JSONArray buttons = remote.getJSONArray("rButtons");
        JSONObject button = null;
        // The last match wins; an unknown name leaves button null and throws NullPointerException
        // below.
        for (int i = 0; i < buttons.length(); i++) {
            if (name.equals(buttons.getJSONObject(i).getString("name"))) {
                button = buttons.getJSONObject(i);
            }
        }
        JSONObject size = remote.getJSONObject("screenSizeDP");
        View view = activity.findViewById(R.id.remoteButtons);
        // Maps the button's centre from layout units to view pixels: a rect from 100 to 140 on a
        // layout 360 wide, in a view 720 px wide, gives 120 * 720 / 360 = 240.
        float x = (button.getInt("rectStartX") + button.getInt("rectEndX")) / 2f * view.getWidth() / size.getInt("w");
        float y = (button.getInt("rectStartY") + button.getInt("rectEndY")) / 2f * view.getHeight() / size.getInt("h");
        // Down, then up at the same point, both dispatched to the buttons view as one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    public int destination() {
        // Throws NullPointerException before any launch, since activity is still null.
        return activity.getNavigation().getCurrentDestination().getId();
    }

    /** Whether the screen shows a view with this text. */
    public boolean shows(String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // A hidden view hides its whole subtree, so none of its children is searched.
        if (!view.isShown()) {
            return false;
        }
        // Matches the whole text exactly, not a substring.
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

    /** Runs the main looper, its clock a little ahead each time, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 15 s wall-clock limit: sleeping gives background threads real time, while idling
        // advances and drains the main looper by 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // Checked once more, so a condition that became true on the last pass still passes, and a
        // timeout fails the test.
        assertTrue(condition.getAsBoolean());
    }

    /** The next item within ten seconds, or null; the main looper runs meanwhile. */
    public static String poll(BlockingQueue<String> queue) throws InterruptedException {
        // Returns null on timeout rather than failing, so the caller's assertEquals reports the
        // null.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String item = queue.poll(20, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
            StandInTv.idle();
        }
        return null;
    }
}
