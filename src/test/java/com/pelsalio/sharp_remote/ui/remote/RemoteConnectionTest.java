package com.pelsalio.sharp_remote.ui.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelsalio.sharp_remote.MainActivity;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.StandInTv;
import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.model.CustomizedWifiDeviceInfo;
import com.pelsalio.sharp_remote.remotecontrol.AndroidBasedSmartRemote;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The remote screen of rc_01 (a smart remote): its redirect dialog, connection header and switch. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConnectionTest {

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    }

    private void openRc01() {
        if (activity.getNavigation().getCurrentDestination().getId() == R.id.nav_home) {
            activity.findViewById(R.id.btn_layout_choose_remote).performClick();
            ShadowLooper.idleMainLooper();
        }
        ListView remotes = activity.findViewById(R.id.remotes_list);
        shadowOf(remotes).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_remote, activity.getNavigation().getCurrentDestination().getId());
    }

    private DialogFragment redirectDialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogFrag");
    }

    /** Picks the stand-in TV on the connect screen, as the screen does with a listed TV. */
    public static void connect(MainActivity activity, StandInTv tv) throws Exception {
        activity.setRemoteType(RemoteType.DEFAULT.getValue());
        ((AndroidBasedSmartRemote) activity.getRemoteControl()).getCustomizedDeviceListListener()
                .onDeviceSelected(new CustomizedWifiDeviceInfo(tv.address(), "Living room TV"));
        tv.send("CONNECTED");
        for (int i = 0; i < 250 && !activity.getRemoteControl().isConnected(); i++) {
            StandInTv.idle();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void redirectYesConnectsBackToRemoteThenSwitchDisconnectsAndReopensConnect() throws Exception {
        openRc01();
        View yes = redirectDialog().getDialog().findViewById(R.id.redirect_yes);
        yes.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_connect_from_nav_remote, activity.getNavigation().getCurrentDestination().getId());

        try (StandInTv tv = new StandInTv(6466)) {
            connect(activity, tv);
            assertEquals(R.id.nav_remote, activity.getNavigation().getCurrentDestination().getId());
            TextView header = activity.findViewById(R.id.connection_status_text);
            assertEquals("Living room TV", header.getText().toString().trim());
            Switch connectionSwitch = activity.findViewById(R.id.action_bar_switch);
            assertEquals(View.VISIBLE, connectionSwitch.getVisibility());
            assertTrue(connectionSwitch.isChecked());

            connectionSwitch.performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(activity.getRemoteControl().isConnected());
            assertEquals(View.GONE, activity.findViewById(R.id.connection_status).getVisibility());

            connectionSwitch.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(R.id.nav_connect_from_nav_remote, activity.getNavigation().getCurrentDestination().getId());
        }
    }

    @Test
    public void tickedBoxKeepsRedirectDialogAway() {
        openRc01();
        DialogFragment dialog = redirectDialog();
        assertNotNull(dialog);
        dialog.getDialog().findViewById(R.id.checkBox).performClick();
        dialog.getDialog().findViewById(R.id.redirect_no).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(redirectDialog());

        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        openRc01();
        assertNull(redirectDialog());
    }
}
