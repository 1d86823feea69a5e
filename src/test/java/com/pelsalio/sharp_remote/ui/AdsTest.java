package com.pelsalio.sharp_remote.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unpaidPurchaseLeavesTheBannerAndPaidHidesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        tap(activity, R.id.btn_layout_no_ads);
        tap(activity, R.id.btn_buy_ads_free);
        assertEquals(activity.getString(R.string.ads_free_not_paid),
                ((TextView) activity.findViewById(R.id.ads_free_status)).getText().toString());
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_remote, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        tap(activity, R.id.btn_layout_no_ads);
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
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return new Buffer().write(out.toByteArray());
    }

    @Test
    public void gamesFileMakesTheSmallImageLoadItsUrl() throws Exception {
        Set<String> requested = java.util.concurrent.ConcurrentHashMap.newKeySet();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requested.add(request.getPath());
                try {
                    return new MockResponse().setBody(request.getPath().contains("small") ? png(37, 23) : png(60, 40));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
        File games = File.createTempFile("games", ".json");
        Files.write(games.toPath(), ("{\"games\": [{\"name\": \"Game\", \"playStoreUrl\": \"https://store.example/game\","
                + " \"imgUrl\": \"" + server.url("/big.png") + "\", \"smallImgUrl\": \"" + server.url("/small.png") + "\","
                + " \"displayAd\": true}]}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("firestore.json", games.getPath());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ImageView small = activity.findViewById(R.id.small_img_view);
            long end = System.currentTimeMillis() + 10_000;
            while (!isBitmapOfWidth(small.getDrawable(), 37) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            assertTrue(requested.contains("/big.png"));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(requested.contains("/small.png"));
            assertTrue(isBitmapOfWidth(small.getDrawable(), 37));
        } finally {
            System.clearProperty("firestore.json");
            games.delete();
            server.shutdown();
        }
    }

    private static boolean isBitmapOfWidth(Drawable drawable, int width) {
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == width;
    }
}
