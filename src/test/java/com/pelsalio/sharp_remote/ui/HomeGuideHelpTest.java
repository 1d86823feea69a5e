/*
 * Drives the home screen, the help screen, the ATV guide pager and the navigation drawer, and
 * checks where each tap lands in the NavController. Each test launches MainActivity through the
 * RemoteRun rule and taps views by id. The main looper is idled after every tap so that navigation
 * and UI work posted by the click runs before the assertion reads the current destination or a
 * view. The tests share nothing except the activity that the rule launches for each of them.
 */
package com.pelsalio.sharp_remote.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.viewpager.widget.ViewPager;

import com.pelsalio.sharp_remote.MainActivity;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.RemoteRun;
import com.pelsalio.sharp_remote.common.Utils;
import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeGuideHelpTest {

    @Rule
    public final RemoteRun app = new RemoteRun();

    private MainActivity launch() {
        return app.launch();
    }

    /**
     * Clicking alone only queues the work that the click posts; idling the main looper runs it, so
     * the next assertion sees the new destination rather than the old one.
     */
    private static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void homeEntriesReachTheirScreens() {
        MainActivity activity = launch();
        NavController nav = activity.getNavigation();
        // Each row pairs a home button id with the destination id it must reach. Every pass starts
        // from home, because the loop pops back after each check.
        int[][] entries = {
                {R.id.btn_layout_choose_remote, R.id.nav_choose_remote},
                {R.id.btn_layout_no_ads, R.id.nav_ads_free},
                {R.id.btn_layout_contact_us, R.id.nav_contact_us},
                {R.id.btn_layout_remote_not_working, R.id.nav_not_working}};
        for (int[] entry : entries) {
            tap(activity, entry[0]);
            assertEquals(entry[1], nav.getCurrentDestination().getId());
            // Popping returns to home. Ten seconds of looper time let the home countdown finish
            // before its text is read as "100%".
            nav.popBackStack();
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            // each return home runs its countdown from 0 to 100%
            assertEquals("100%", ((TextView) activity.findViewById(R.id.text_view_progress)).getText().toString());
        }

        // getNextStartedActivity returns the oldest intent recorded during the loop. The test
        // expects that intent to be a chooser wrapping an ACTION_SEND intent whose EXTRA_EMAIL
        // holds exactly Utils.APP_EMAIL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{Utils.APP_EMAIL}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void helpShowsVersionAndItsGuidePagesToTheConnectScreen() throws Exception {
        MainActivity activity = launch();
        NavController nav = activity.getNavigation();
        tap(activity, R.id.btn_layout_remote_not_working);
        // The version is read from the PackageManager, so the assertion follows whatever
        // versionName the build sets, with "v" in front.
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("v" + versionName, ((TextView) activity.findViewById(R.id.appVersion)).getText().toString());

        tap(activity, R.id.remoteBrokenAtvContent);
        assertEquals(R.id.nav_atv_instructions, nav.getCurrentDestination().getId());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        int[] active = activity.getResources().getIntArray(R.array.array_dot_active);
        // The guide has pages 0 to 6. Starting at 0, the taps for page = 1..6 move to that page,
        // and the seventh tap (page = 7) must leave the pager on 6, hence Math.min(page, 6).
        for (int page = 1; page <= 7; page++) {
            tap(activity, R.id.btn_next);
            assertEquals(Math.min(page, 6), pager.getCurrentItem());
        }
        // The seventh dot (child index 6) must show entry 6 of array_dot_active, so each page's
        // dot takes its own colour from that array.
        TextView lastDot = (TextView) ((ViewGroup) activity.findViewById(R.id.layoutDots)).getChildAt(6);
        assertEquals(active[6], lastDot.getCurrentTextColor());
        // Going back, the taps for page = 5..0 step from 6 down to 0. The extra tap at page = -1
        // must leave the pager at 0, hence Math.max(page, 0).
        for (int page = 5; page >= -1; page--) {
            tap(activity, R.id.btn_previous);
            assertEquals(Math.max(page, 0), pager.getCurrentItem());
        }

        // Six taps from page 0 reach the last page, 6, where the connect link to be tapped next is
        // expected.
        for (int page = 1; page <= 6; page++) {
            tap(activity, R.id.btn_next);
        }
        tap(activity, R.id.connect_device_from_guide_text);
        assertEquals(R.id.nav_connect, nav.getCurrentDestination().getId());
    }

    @Test
    public void drawerShowsItsNativeAdAndOpensTopLevelScreens() {
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so a single idle is enough for it to be fully open
        // and for its ad container to be laid out.
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.native_ad_container).getVisibility());

        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // performIdentifierAction runs the same path as a user picking that menu item.
        navigationView.getMenu().performIdentifierAction(R.id.nav_atv_instructions, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_atv_instructions, activity.getNavigation().getCurrentDestination().getId());
        navigationView.getMenu().performIdentifierAction(R.id.nav_home, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_home, activity.getNavigation().getCurrentDestination().getId());
        // popBackStack returning false means nothing was left to pop, so choosing home from the
        // drawer left home as the only entry on the back stack.
        assertFalse(activity.getNavigation().popBackStack());
    }
}
