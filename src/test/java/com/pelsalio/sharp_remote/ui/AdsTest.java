/*
 * Exercises MainActivity's ad-free purchase and its game promotions under Robolectric. The
 * purchase test uses BillingClient.answerPaidForTest to switch the billing answer between unpaid
 * and paid, then checks the ad view's visibility on the remote screen. The game tests point the
 * system property firestore.json at a temp file listing games whose image URLs lead to a
 * MockWebServer. That server answers each path with a PNG whose width is the number in the path,
 * so the game an image shows can be read from its bitmap width. waitForWidth runs the main looper
 * until such a width appears.
 */
package com.pelsalio.sharp_remote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;
import com.pelsalio.sharp_remote.MainActivity;
import com.pelsalio.sharp_remote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Clicks, then drains the main looper so the click's posted work has run before the next
     * check.
     */
    private static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unpaidPurchaseLeavesTheBannerAndPaidHidesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the looper's clock ten seconds so the start screen's delayed work is done
        // before any button is used.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        tap(activity, R.id.btn_layout_no_ads);
        tap(activity, R.id.btn_buy_ads_free);
        assertEquals(activity.getString(R.string.ads_free_not_paid),
                ((TextView) activity.findViewById(R.id.ads_free_status)).getText().toString());
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_remote, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        // Going back returns to the no-ads screen, so the buy button can be tapped a second time.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        tap(activity, R.id.btn_layout_no_ads);
        // Reset in finally, so a failing tap cannot leave the paid answer set for later tests.
        BillingClient.answerPaidForTest(true);
        try {
            tap(activity, R.id.btn_buy_ads_free);
        } finally {
            BillingClient.answerPaidForTest(false);
        }
        assertTrue(activity.isAdsFree());
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_remote, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    /** A PNG of the given size, as a served image. */
    private static Buffer png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image; the tests read only its width.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return new Buffer().write(out.toByteArray());
    }

    /**
     * Serves a PNG for each path it is asked for, named by its width ("/small37.png"), and gives
     * the games file the games' URLs; each test removes the file.
     */
    private static MockWebServer gamesServer(Set<String> requested, String... games) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requested.add(request.getPath());
                try {
                    // The digits in the path give the width, so /small37.png yields 37, and the
                    // height is always 23. A path with no digits makes parseInt throw, which is
                    // answered with a 500.
                    return new MockResponse().setBody(png(Integer.parseInt(request.getPath().replaceAll("\\D", "")), 23));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
        StringBuilder json = new StringBuilder();
        for (String game : games) {
            // Each game is "bigWidth smallWidth"; "60 37" gives /big60.png, /small37.png and a
            // store URL ending in 37.
            String[] widths = game.split(" ");
            // Entries are joined with commas, and the first has no separator.
            json.append(json.length() == 0 ? "" : ", ").append("{\"name\": \"Game\", \"playStoreUrl\": \"https://store.example/")
                    .append(widths[1]).append("\", \"imgUrl\": \"").append(server.url("/big" + widths[0] + ".png"))
                    .append("\", \"smallImgUrl\": \"").append(server.url("/small" + widths[1] + ".png")).append("\", \"displayAd\": true}");
        }
        File file = File.createTempFile("games", ".json");
        // deleteOnExit removes the file when the JVM ends; the tests themselves clear the
        // property.
        file.deleteOnExit();
        Files.write(file.toPath(), ("{\"games\": [" + json + "]}").getBytes(StandardCharsets.UTF_8));
        // Set before any activity is built, so the app reads this file when it starts.
        System.setProperty("firestore.json", file.getPath());
        return server;
    }

    /** Runs the main looper until the drawable is a bitmap of one of the widths, or the time is up. */
    private static int waitForWidth(long millis, Supplier<Drawable> drawable, int... widths) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (int width : widths) {
                // Checks every width on each pass and returns the first one that matches.
                if (isBitmapOfWidth(drawable.get(), width)) {
                    return width;
                }
            }
            Thread.sleep(20);
            // Each pass sleeps 20 ms for loader threads, then runs tasks due within the next 100
            // ms of looper time.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // 0 means nothing matched; no served image has that width, because widths come from the
        // numbers in the game list.
        return 0;
    }

    @Test
    public void gamesFileMakesTheSmallImageLoadItsUrl() throws Exception {
        // A concurrent set, because the dispatcher adds to it from MockWebServer's threads while
        // the test reads it.
        Set<String> requested = java.util.concurrent.ConcurrentHashMap.newKeySet();
        MockWebServer server = gamesServer(requested, "60 37");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ImageView small = activity.findViewById(R.id.small_img_view);
            // The result is ignored; the assertions below fail if the image never loaded.
            waitForWidth(10_000, small::getDrawable, 37);
            assertTrue(requested.contains("/big60.png"));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(requested.contains("/small37.png"));
            assertTrue(isBitmapOfWidth(small.getDrawable(), 37));
        } finally {
            System.clearProperty("firestore.json");
            server.shutdown();
        }
    }

    @Test
    public void smallImageOpensTheStorePageOfTheGameItShowsAfterTheClosedPopupPicksAnother() throws Exception {
        // Two games: big 60 pairs with small 31, and big 61 pairs with small 37.
        MockWebServer server = gamesServer(java.util.concurrent.ConcurrentHashMap.newKeySet(), "60 31", "61 37");
        try {
            // the closed popup picks its next game at random: the app starts again until it is the other one
            for (int start = 0; start < 20; start++) {
                ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
                MainActivity activity = controller.get();
                ImageView small = activity.findViewById(R.id.small_img_view);
                int pictured = waitForWidth(10_000, small::getDrawable, 31, 37);
                Dialog popup = ShadowDialog.getLatestDialog();
                View popupImage = popup.findViewById(R.id.img_view);
                // The popup shows its image as the view's background rather than as a drawable.
                int shown = waitForWidth(10_000, popupImage::getBackground, 60, 61);
                // The small image must show the same game as the popup: 60 maps to 31 and 61 to
                // 37.
                assertEquals(pictured, shown == 60 ? 31 : 37);
                popup.findViewById(R.id.fab_close).performClick();
                // 121 - shown is the other big width, so 60 gives 61. A match within two seconds
                // means closing the popup switched it to the other game.
                if (waitForWidth(2_000, popupImage::getBackground, 121 - shown) != 0) {
                    small.performClick();
                    // The small image still shows the first game, so the store URL it opens ends
                    // with that game's small width.
                    assertEquals("https://store.example/" + pictured,
                            shadowOf(activity).getNextStartedActivity().getDataString());
                    return;
                }
                // Destroys the activity before the next attempt, so a fresh start makes a fresh
                // pick.
                controller.pause().stop().destroy();
            }
            fail("the closed popup never picked the other game");
        } finally {
            System.clearProperty("firestore.json");
            server.shutdown();
        }
    }

    private static boolean isBitmapOfWidth(Drawable drawable, int width) {
        // Any drawable that is not a BitmapDrawable, null included, counts as no match.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == width;
    }
}
