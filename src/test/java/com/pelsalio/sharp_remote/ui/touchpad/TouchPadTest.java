/*
 * Drives the touchpad screen under Robolectric and checks what reaches the TV. Before each test, a
 * `tv` is announced over JmDNS as an Android TV, wifi is set up through RemoteRun, and the app is
 * launched with the touchpad opened from the drawer. After each test the announcement and the `tv`
 * are closed. Gestures are built as MotionEvents and dispatched straight to views. The TV's
 * traffic is then read in order from `tv.next()` as "KEY <code> <action>" lines. Tests that need a
 * connection first go through the touchpad's redirect dialog to the connect screen and come back.
 */
package com.pelsalio.sharp_remote.ui.touchpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.pelsalio.sharp_remote.MainActivity;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.RemoteRun;
import com.pelsalio.sharp_remote.StandInTv;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;

/** The touchpad screen sends gestures, bar buttons and the volume bar to the connected TV. */
@RunWith(RobolectricTestRunner.class)
public class TouchPadTest {

    @Rule
    public final RemoteRun app = new RemoteRun();

    private MainActivity activity;
    private StandInTv tv;
    private JmDNS tvDns;
    /**
     * Start time of the gesture in progress, set by each ACTION_DOWN that `touch` sends. Later
     * MOVE and UP events reuse it, so the view sees them as one gesture.
     */
    private long downTime;

    /** Opens the touchpad from the drawer, with an Android TV announced on the network. */
    @Before
    public void openTouchpad() throws Exception {
        tv = new StandInTv();
        tvDns = RemoteRun.announceAndroidTv(tv);
        RemoteRun.wifi();
        activity = app.launch();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_touchpad, 0);
        // Runs the navigation queued by the menu action, so the touchpad is on screen before any
        // test starts.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void closeTv() throws Exception {
        tvDns.close();
        tv.close();
    }

    /** Connects through the redirect dialog's connect screen, which returns to the touchpad. */
    private void connectFromTouchpad() throws Exception {
        // The touchpad, opened with no TV connected, is expected to have shown this dialog
        // already. Its yes button leads to the connect destination that belongs to the touchpad.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogFrag");
        dialog.getDialog().findViewById(R.id.redirect_yes).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_connect_from_nav_touchpad, activity.getNavigation().getCurrentDestination().getId());
        // Once the listed TV connects, navigation must return to the touchpad, which the next
        // assertion checks.
        app.connectListedTv(tv);
        assertEquals(R.id.nav_touchpad, activity.getNavigation().getCurrentDestination().getId());
    }

    private void touch(int viewId, int action, float x, float y) {
        View view = activity.findViewById(viewId);
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // Position in view pixels and meta state 0. The event is recycled right after dispatch
        // because `obtain` takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void assertKey(int keyCode) throws Exception {
        // A key press arrives as two lines, down then up. For example, KEYCODE_DPAD_RIGHT (22)
        // gives "KEY 22 0" and then "KEY 22 1".
        assertEquals("KEY " + keyCode + " " + KeyEvent.ACTION_DOWN, tv.next());
        assertEquals("KEY " + keyCode + " " + KeyEvent.ACTION_UP, tv.next());
    }

    @Test
    public void flingRightAndLongPressReachTheTv() throws Exception {
        connectFromTouchpad();
        // Fling: the finger moves 150 px right and 10 px down over about 40 ms of looper time,
        // which the touchpad turns into a single DPAD_RIGHT.
        touch(R.id.touchpad_layout, MotionEvent.ACTION_DOWN, 50, 100);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        touch(R.id.touchpad_layout, MotionEvent.ACTION_MOVE, 120, 105);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        touch(R.id.touchpad_layout, MotionEvent.ACTION_UP, 200, 110);
        assertKey(KeyEvent.KEYCODE_DPAD_RIGHT);

        touch(R.id.touchpad_layout, MotionEvent.ACTION_DOWN, 100, 100);
        // Holding still for one second of advanced clock lets the long-press timer fire. The press
        // then ends as HOME rather than a tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(R.id.touchpad_layout, MotionEvent.ACTION_UP, 100, 100);
        assertKey(KeyEvent.KEYCODE_HOME);
    }

    @Test
    public void draggingVolumeBarDownSendsVolumeDownThenMuteAtZero() throws Exception {
        connectFromTouchpad();
        SeekBar bar = activity.findViewById(R.id.volume_seekbar);
        // Positions are taken along the track between the paddings, so `start + width * 0.2f` is
        // 20 % of the bar. Moving to 10 % lowers the progress, which gives one VOLUME_DOWN.
        float start = bar.getPaddingLeft();
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float y = bar.getHeight() / 2f;
        touch(R.id.volume_seekbar, MotionEvent.ACTION_DOWN, start + width * 0.2f, y);
        touch(R.id.volume_seekbar, MotionEvent.ACTION_MOVE, start + width * 0.1f, y);
        assertKey(KeyEvent.KEYCODE_VOLUME_DOWN);
        // `-width` lies left of the whole view, so the progress is clamped to 0. At zero the bar
        // sends MUTE and the icon switches to the mute drawable.
        touch(R.id.volume_seekbar, MotionEvent.ACTION_MOVE, -width, y);
        touch(R.id.volume_seekbar, MotionEvent.ACTION_UP, -width, y);
        assertEquals(0, bar.getProgress());
        assertKey(KeyEvent.KEYCODE_VOLUME_MUTE);
        ImageView icon = activity.findViewById(R.id.ic_volume);
        assertEquals(R.drawable.ic_volume_mute, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapWithoutTvShowsErrorAndSendsNothing() throws Exception {
        // No connection is made here: the TV is announced but never picked, so the tap must raise
        // the error toast instead of a key.
        touch(R.id.touchpad_layout, MotionEvent.ACTION_DOWN, 100, 100);
        touch(R.id.touchpad_layout, MotionEvent.ACTION_UP, 100, 100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.touchpad_error_message), ShadowToast.getTextOfLatestToast());
        // Null from `next()` is taken to mean the TV received nothing at all.
        assertNull(tv.next());
    }
}
