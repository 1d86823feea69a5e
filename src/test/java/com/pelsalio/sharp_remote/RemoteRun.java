package com.pelsalio.sharp_remote;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the TV remotes' tests share: a connection callback that records its outcome, waiting for
 * what arrives from other threads, and a user typing a PIN on the PIN screen.
 */
final class RemoteRun {

    private RemoteRun() {
    }

    /** Adds "success" or "failure" to the queue. */
    static ICallback recorder(BlockingQueue<String> results) {
        return new ICallback() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }
        };
    }

    /** The next item within ten seconds, or null; the main looper runs meanwhile. */
    static String poll(BlockingQueue<String> queue) throws InterruptedException {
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

    /** Waits for the TV to open the PIN screen, then types the PIN and taps OK. */
    static void enterPin(MainActivity activity, String pin) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (activity.getNavigation().getCurrentDestination().getId() != R.id.nav_pairing
                && System.currentTimeMillis() < end) {
            StandInTv.idle();
        }
        assertEquals(R.id.nav_pairing, activity.getNavigation().getCurrentDestination().getId());
        ((EditText) activity.findViewById(R.id.pairing_pin)).setText(pin);
        activity.findViewById(R.id.pairing_ok).performClick();
    }
}
