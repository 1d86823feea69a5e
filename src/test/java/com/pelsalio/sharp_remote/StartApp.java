/*
 * Drives the whole app under Robolectric with native graphics on a fixed-size screen and saves two
 * screenshots. Between actions the test drains the main looper, so each click's posted work has
 * run before the next view lookup. The dialog is found by the fragment manager tag "DialogFrag",
 * and its no button is clicked directly on the dialog's view tree. write draws the decor view into
 * an ARGB bitmap and compresses it to a PNG file.
 */
package com.pelsalio.sharp_remote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start here, where Robolectric is its host: launches MainActivity as a user would,
 * lets the home screen's countdown run, and writes what the screen shows to target/screen.png;
 * then opens the first remote from Choose remote, answers its redirect dialog with no, and writes
 * the remote screen to target/remote.png.
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Idling for ten seconds advances the paused looper's clock, so delayed posts due in that
        // time run at once.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        write(activity, "target/screen.png");

        activity.findViewById(R.id.btn_layout_choose_remote).performClick();
        ShadowLooper.idleMainLooper();
        ListView remotes = activity.findViewById(R.id.remotes_list);
        // Clicks position 0 using the row view currently shown at child index 0; the id argument
        // is passed as 0.
        remotes.performItemClick(remotes.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogFrag")).getDialog()
                .findViewById(R.id.redirect_no).performClick();
        ImageView image = activity.findViewById(R.id.remoteImage);
        // At most 250 idle steps of about 20 ms each, roughly five seconds, for the remote image
        // to be set before the capture.
        for (int i = 0; i < 250 && image.getDrawable() == null; i++) {
            StandInTv.idle();
        }
        write(activity, "target/remote.png");
    }

    private static void write(MainActivity activity, String path) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the @Config qualifiers fix at 411
        // by 891 dp at xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }
}
