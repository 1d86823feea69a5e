/*
 * Launches MainActivity under Robolectric and checks the home screen. Navigation starts at home
 * with the progress overlay visible. After ten seconds of main-looper time the overlay is gone and
 * the home container and its four option buttons are there.
 */
package com.pelsalio.sharp_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsHomeScreenAfterItsProgressOverlay() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.id.nav_home, activity.getNavigation().getCurrentDestination().getId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_container).getVisibility());

        // Advances the main looper's clock by ten seconds so the delayed work that hides the
        // overlay runs; without it the overlay stays visible and the next check fails.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        assertEquals(View.GONE, activity.findViewById(R.id.progress_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_container).getVisibility());
        for (int id : new int[]{R.id.btn_layout_choose_remote, R.id.btn_layout_no_ads,
                R.id.btn_layout_contact_us, R.id.btn_layout_remote_not_working}) {
            assertNotNull(activity.findViewById(id));
        }
    }
}
