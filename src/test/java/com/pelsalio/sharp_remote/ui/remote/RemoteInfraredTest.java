/*
 * Checks what the infrared remotes transmit by putting the Emitter shadow in place of
 * ConsumerIrManager. Emitter records each transmit as one int array, frequency first and then the
 * pattern. Each test opens a remote through RemoteRun.chooseRemote, loads the raw JSON the remote
 * is built from, and computes the expected arrays itself with fromPronto or acCode. SENT is
 * static, so setUp clears it before every test. A test without @Config(shadows = Emitter.class)
 * runs with no emitter at all, which is the case withoutAnEmitterNothingIsSentAndTapsDoNotCount
 * relies on.
 */
package com.pelsalio.sharp_remote.ui.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelsalio.sharp_remote.MainActivity;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.RemoteRun;
import com.pelsalio.sharp_remote.common.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Choose a remote and tap it as a user does; what goes out by infrared is read from a stand-in
 * emitter. Robolectric itself has no ConsumerIrManager service, i.e. no emitter.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteInfraredTest {

    /** Stands in for the phone's infrared emitter and records each frequency and pattern sent. */
    @Implements(ConsumerIrManager.class)
    public static class Emitter {
        /**
         * It is static so the tests can read it without reaching the shadow instance, and that is
         * why setUp must clear it.
         */
        static final List<int[]> SENT = new ArrayList<>();

        /**
         * Nothing from the real constructor runs; the context is ignored.
         */
        @Implementation
        protected void __constructor__(Context context) {
        }

        @Implementation
        protected boolean hasIrEmitter() {
            return true;
        }

        @Implementation
        protected void transmit(int frequency, int[] pattern) {
            // One extra slot holds the frequency in front of the pattern. For example,
            // transmit(38000, {10, 20}) is recorded as {38000, 10, 20}, the same layout that
            // fromPronto and acCode build.
            int[] sent = new int[pattern.length + 1];
            sent[0] = frequency;
            System.arraycopy(pattern, 0, sent, 1, pattern.length);
            SENT.add(sent);
        }
    }

    @Rule
    public final RemoteRun app = new RemoteRun();

    private MainActivity activity;
    private JSONObject remote;

    @Before
    public void setUp() {
        Emitter.SENT.clear();
    }

    @Test
    @Config(shadows = Emitter.class)
    public void tvRemoteSendsProntoCodesConvertedAtTheirFrequency() throws Exception {
        // Position 0 opens the remote built from rc_01.
        open(0, "Sharp TV");
        app.tap("power");
        app.tap("volume up");

        assertEquals(2, Emitter.SENT.size());
        assertArrayEquals(fromPronto(button("power").getString("hexCode")), Emitter.SENT.get(0));
        assertArrayEquals(fromPronto(button("volume up").getString("hexCode")), Emitter.SENT.get(1));
    }

    @Test
    @Config(shadows = Emitter.class)
    public void acRemoteSendsTheCodeOfItsModeDegreeAndFan() throws Exception {
        // Position 1 opens the remote built from rc_02.
        open(1, "Air conditioner");
        app.tap("power");
        app.tap("mode");
        app.tap("degree up");

        // Modes "H, C, W", degrees 18..24 start at 21, fan at 1: mode gives C21F1, up C22F1.
        assertEquals(3, Emitter.SENT.size());
        assertArrayEquals(acCode("AC_POWER_ON"), Emitter.SENT.get(0));
        assertArrayEquals(acCode("C21F1"), Emitter.SENT.get(1));
        assertArrayEquals(acCode("C22F1"), Emitter.SENT.get(2));
        // The details bar shows the state after the last tap: 22 degrees, fan 1, and the mode icon
        // of the second mode.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ac_details_bar).getVisibility());
        assertEquals("22", ((TextView) activity.findViewById(R.id.ac_celsius_text)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.ac_fan_speed_text)).getText().toString());
        ImageView modeIcon = activity.findViewById(R.id.ac_mode_icon);
        assertEquals(R.drawable.ic_snowflake, shadowOf(modeIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutAnEmitterNothingIsSentAndTapsDoNotCount() throws Exception {
        open(1, "Air conditioner");
        app.tap("power");
        app.tap("degree up");
        // Together with the two taps above, this makes eight taps. Without an emitter, none of
        // them brings up a dialog.
        for (int i = 0; i < 6; i++) {
            app.tap("power");
        }

        // A working 8th tap would have brought the "is it working" dialog; the state still
        // follows the taps.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(working());
        // The degree still moved from 21 to 22, so the state follows taps that sent nothing.
        assertEquals("22", ((TextView) activity.findViewById(R.id.ac_celsius_text)).getText().toString());
    }

    @Test
    @Config(shadows = Emitter.class)
    public void rateDialogOn4thAndIsItWorkingDialogOn8thAnd11thWorkingTap() throws Exception {
        open(1, "Air conditioner");
        // Taps 1 to 4; the fourth is expected to bring up the rate dialog.
        for (int i = 0; i < 4; i++) {
            app.tap("power");
        }
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals(activity.getString(R.string.rate_app_message),
                ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        rate.dismiss();

        // Taps 5 to 7 show no dialog. The eighth, just below, brings up the "is it working" dialog
        // on its first overlay.
        for (int i = 0; i < 3; i++) {
            app.tap("power");
        }
        assertNull(working());
        app.tap("power");
        Dialog dialog = working().getDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.remote_not_working_overlay_01).getVisibility());
        // "No" moves to the second overlay, and "ok" there must remove the dialog fragment.
        click(dialog, R.id.no_remote_work);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.remote_not_working_overlay_02).getVisibility());
        click(dialog, R.id.ok_second_screen);
        assertNull(working());

        // Taps 9 and 10 show nothing. Tap 11 reopens the dialog, this time on its third overlay
        // with the first one GONE.
        app.tap("power");
        app.tap("power");
        assertNull(working());
        app.tap("power");
        dialog = working().getDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.remote_not_working_overlay_01).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.remote_not_working_overlay_03).getVisibility());
        click(dialog, R.id.no_remote_work02);
        String exitMessage = ((TextView) dialog.findViewById(R.id.exit_message_text)).getText().toString();
        assertTrue(exitMessage, exitMessage.startsWith(activity.getString(R.string.exitMessageString_4)));
        // All eleven taps were transmitted, so neither dialog stopped a code from going out.
        assertEquals(11, Emitter.SENT.size());
    }

    /** Home, choose-remote screen, then the item at position, which opens the remote screen. */
    private void open(int position, String model) throws Exception {
        activity = app.chooseRemote(model);
        // The resource name is "rc_0" followed by position + 1, so position 0 gives rc_01. The
        // name stays two-digit only for positions 0 to 8.
        try (InputStream in = activity.getResources().openRawResource(
                activity.getResources().getIdentifier("rc_0" + (position + 1), "raw", activity.getPackageName()));
             Scanner scanner = new Scanner(in).useDelimiter("\\A")) {
            remote = new JSONObject(scanner.next());
        }
    }

    private JSONObject button(String name) throws Exception {
        // A button is found by its "name" in "rButtons". A missing one fails the test with the
        // name, instead of returning null.
        JSONArray buttons = remote.getJSONArray("rButtons");
        for (int i = 0; i < buttons.length(); i++) {
            if (name.equals(buttons.getJSONObject(i).getString("name"))) {
                return buttons.getJSONObject(i);
            }
        }
        throw new AssertionError("no button " + name);
    }

    /** Frequency, then each burst word after the four header words as carrier cycles in us. */
    private static int[] fromPronto(String hex) {
        // The frequency comes from Utils.resolveFrequency, so the test and the app agree on it.
        // The result holds the frequency at index 0, then words 4 onwards at indices 1 and up, so
        // its length is words.length - 3.
        String[] words = hex.split(" ");
        int frequency = Utils.resolveFrequency(hex);
        int[] expected = new int[words.length - 3];
        expected[0] = frequency;
        for (int i = 4; i < words.length; i++) {
            // Each hex word counts carrier cycles; it is turned into microseconds as cycles ×
            // 1,000,000 / frequency, rounded. For example, 0x10 (16) at 40000 Hz gives 16 ×
            // 1,000,000 / 40000 = 400.
            expected[i - 3] = (int) Math.round(Integer.parseInt(words[i], 16) * 1_000_000.0 / frequency);
        }
        return expected;
    }

    private int[] acCode(String key) throws Exception {
        JSONArray codes = remote.getJSONArray("btnData");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject code = codes.getJSONObject(i);
            if (key.equals(code.getString("name"))) {
                // Here the cycle counts are decimal and the frequency is read from "freq", so 38
                // cycles at 38000 Hz become 38 × 1,000,000 / 38000 = 1000.
                String[] cycles = code.getString("val").split(" ");
                int[] expected = new int[cycles.length + 1];
                expected[0] = code.getInt("freq");
                for (int j = 0; j < cycles.length; j++) {
                    expected[j + 1] = (int) Math.round(Integer.parseInt(cycles[j]) * 1_000_000.0 / expected[0]);
                }
                return expected;
            }
        }
        throw new AssertionError("no code " + key);
    }

    private DialogFragment working() {
        // Idling first lets a dialog fragment committed by the last tap attach before it is looked
        // up by its tag.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogFragRemoteWorking");
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
