/*
 * Covers the connection controls of the smart remote screen and its redirect dialog. The first
 * test connects to a StandInTv announced by mDNS and checks the header name and the action bar
 * switch. One switch click must disconnect and hide the header, and the next must open the connect
 * screen. The second test checks that the redirect dialog, looked up by its fragment tag, does not
 * come back once its checkbox is ticked.
 */
package com.pelsalio.sharp_remote.ui.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelsalio.sharp_remote.MainActivity;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.RemoteRun;
import com.pelsalio.sharp_remote.StandInTv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import javax.jmdns.JmDNS;

/** The remote screen of rc_01 (a smart remote): its redirect dialog, connection header and switch. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConnectionTest {

    @Rule
    public final RemoteRun app = new RemoteRun();

    private DialogFragment redirectDialog(MainActivity activity) {
        // Returns null when no fragment with that tag is attached, which is how the tests see that
        // the dialog is gone.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogFrag");
    }

    @Test
    public void redirectYesConnectsBackToRemoteThenSwitchDisconnectsAndReopensConnect() throws Exception {
        try (StandInTv tv = new StandInTv(); JmDNS tvDns = RemoteRun.announceAndroidTv(tv)) {
            MainActivity activity = app.searchTvs("Sharp TV");
            app.connectListedTv(tv);
            assertEquals(R.id.nav_remote, app.destination());
            TextView header = activity.findViewById(R.id.connection_status_text);
            // The header text is trimmed, so whitespace around the TV's name does not affect the
            // comparison.
            assertEquals("Living Room TV", header.getText().toString().trim());
            Switch connectionSwitch = activity.findViewById(R.id.action_bar_switch);
            assertEquals(View.VISIBLE, connectionSwitch.getVisibility());
            assertTrue(connectionSwitch.isChecked());

            // The first click unchecks the switch. The control must then report that it is
            // disconnected, and the connection header must be GONE.
            app.click(R.id.action_bar_switch);
            assertFalse(activity.getRemoteControl().isConnected());
            assertEquals(View.GONE, activity.findViewById(R.id.connection_status).getVisibility());

            // With nothing connected, the second click must open the connect screen reached from
            // the remote screen, not the top-level one.
            app.click(R.id.action_bar_switch);
            assertEquals(R.id.nav_connect_from_nav_remote, app.destination());
        }
    }

    @Test
    public void tickedBoxKeepsRedirectDialogAway() {
        MainActivity activity = app.chooseRemote("Sharp TV");
        DialogFragment dialog = redirectDialog(activity);
        assertNotNull(dialog);
        // The box is ticked before "no" is pressed, so that choice is in place when the dialog
        // closes.
        dialog.getDialog().findViewById(R.id.checkBox).performClick();
        dialog.getDialog().findViewById(R.id.redirect_no).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(redirectDialog(activity));

        // Going back and choosing the same remote again in the same activity must not bring the
        // dialog back.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        app.chooseRemote("Sharp TV");
        assertNull(redirectDialog(activity));
    }
}
