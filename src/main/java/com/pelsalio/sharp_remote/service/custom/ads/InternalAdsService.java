/*
 * Shows in-app game promotions taken from a Firestore collection. update downloads every document,
 * turns the list into JSON with Gson, writes it to a private file and stamps the time in shared
 * preferences; isUpdated treats a stamp less than seven days old as fresh. Each pick reads the
 * file into allGamesList on first use and draws a random game, retrying toward one with its ad
 * enabled. Two non-cancelable dialogs, a big image and a big video, are built on their first show
 * and reloaded with a new random game each time they are dismissed; the small image and the muted
 * small video reuse the latest pick. Every show and create method except the hardcoded one returns
 * at once until isUpdated or a successful write sets the file flag.
 */
package com.pelsalio.sharp_remote.service.custom.ads;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.common.EventsHelper;
import com.pelsalio.sharp_remote.common.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class InternalAdsService {
    /**
     * Name of the app-private file holding the JSON array written by update and read by
     * fillAllGamesList.
     */
    private static final String FILE_NAME = "info.json";
    private static final String COLLECTION_NAME = "games";
    private Context context;
    private ImageView smallImageView;
    private PlayerView smallPlayerView;
    private PlayerView bigPlayerView;
    private SimpleExoPlayer bigPlayer;
    private SimpleExoPlayer smallPlayer;
    /**
     * Play flag, window and position applied by initializeBigPlayer. releaseBigPlayer resets play
     * to false and position to 0, so a rebuilt big player starts paused from the beginning and
     * waits for the dialog's show listener to play it.
     */
    private boolean bigPlayWhenReady = false;
    private int bigCurrentWindow = 0;
    private long bigPlaybackPosition = 0;
    /**
     * Same state for the small player, except that play resets to true, so a rebuilt small player
     * starts playing, muted, from the beginning.
     */
    private boolean smallPlayWhenReady = true;
    private int smallCurrentWindow = 0;
    private long smallPlaybackPosition = 0;
    private List<GameAdInfo> allGamesList;
    /**
     * Most recent random pick. The small image and small video reuse it as their default game, and
     * the image popup's click handler reads it at click time.
     */
    private GameAdInfo gameAdInfo;
    /**
     * The ads that the video popup and the small video play, kept as later picks change
     * gameAdInfo.
     */
    private GameAdInfo bigVideoAdInfo;
    private GameAdInfo smallVideoAdInfo;
    private View bigVideoPopupView;
    private View bigImagePopupView;
    private AlertDialog videoPopupDialog;
    private AlertDialog imgPopupDialog;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Set when the current big player reaches STATE_READY; showBigVideoPopup and the dialog's show
     * listener open or play the video only while it is true.
     */
    private boolean bigVideoReady = false;
    /**
     * Gate for every ad method except the hardcoded one. It is set by isUpdated when a stamp
     * exists, and by a successful file write.
     */
    private boolean isGamesJsonFileExists = false;
    private boolean isPopupShowedOnce = false;
    private SharedPreferences sharedpref;

    /**
     * A stamp is saved only after the file is written, so its presence also marks the file as
     * present. The timestamps are in seconds. Example: a stamp from three calendar days ago gives
     * 3, and 3 < 7 returns true. If no stamp exists, false is returned and the flag is left
     * unchanged.
     */
    public boolean isUpdated(SharedPreferences sharedpref) {
        if (Utils.isLastGameAdsTimestampExists(sharedpref)) {
            isGamesJsonFileExists = true;
            int daysPassed = compareDaysPassed(Utils.getLastGameAdsTimestamp(sharedpref), System.currentTimeMillis() / 1000);
            return (daysPassed < 7);
        }
        return false;
    }

    /**
     * One game's promotion fields, read from a Firestore document. Gson writes these fields by
     * name into the JSON file and fills them back in fillAllGamesList.
     */
    public class GameAdInfo {
        String name;
        String playStoreUrl;
        String imgUrl;
        String videoUrl;
        String smallImgUrl;
        String smallVideoUrl;
        boolean displayAd;

        /**
         * getBoolean returns a boxed Boolean. If displayAd is missing, unboxing it throws, and the
         * catch keeps the strings already read while displayAd stays false, so the picker skips
         * that game whenever another one is available.
         */
        GameAdInfo(QueryDocumentSnapshot document) {
            if (document != null) {
                try {
                    name = document.getString("name");
                    playStoreUrl = document.getString("playStoreUrl");
                    imgUrl = document.getString("imgUrl");
                    videoUrl = document.getString("videoUrl");
                    smallImgUrl = document.getString("smallImgUrl");
                    smallVideoUrl = document.getString("smallVideoUrl");
                    displayAd = document.getBoolean("displayAd");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public String getName() {
            return name;
        }

        public String getPlayStoreUrl() {
            return playStoreUrl;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getSmallImgUrl() {
            return smallImgUrl;
        }

        public String getSmallVideoUrl() {
            return smallVideoUrl;
        }

        public boolean isDisplayAd() {
            return displayAd;
        }
    }

    /**
     * The context must be the Orchestrator activity, or the cast throws ClassCastException. The
     * same context inflates the dialogs and starts the store activity on clicks.
     */
    public InternalAdsService(Context context, SharedPreferences sharedpref) {
        this.context = context;
        this.sharedpref = sharedpref;
        this.firebaseAnalytics = ((Orchestrator) context).getFirebaseAnalyticsInstance();
    }

    /**
     * The fetch is asynchronous, and the list is filled inside the callback. Only a successful
     * query followed by a successful write refreshes the stamp and opens the image popup. A failed
     * query is logged and leaves the stamp alone, so isUpdated stays false.
     */
    public void update(SharedPreferences sharedpref) {
        // Get the Firestore instance
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        List<GameAdInfo> gameAdInfoList = new ArrayList<>();
        // Get the games collection
        db.collection(COLLECTION_NAME)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                gameAdInfoList.add(new GameAdInfo(document));
                            }
                            Gson gson = new GsonBuilder()
                                    .create();
                            String gamesJson = gson.toJson(gameAdInfoList);
                            boolean isSuccessWrite = successWriteGamesMetadataToFile(gamesJson);

                            if(isSuccessWrite) {
                                Utils.updateLastGameAdsTimestamp(sharedpref);
                                // The flag is true here, so the image dialog appears once Glide
                                // has delivered its picture. If the dialog already exists, it is
                                // shown right away without a new pick.
                                showBigImagePopup(true);
                            }

                        } else {
                            Log.w("TAG", "Error getting documents.", task.getException());
                        }
                    }
                });
    }

    /**
     * The list is loaded lazily. While it is empty or null the method returns null, and callers
     * then return without building anything.
     */
    private GameAdInfo getRandomGameMetadata() {
        if (allGamesList == null) {
            fillAllGamesList();
        }
        GameAdInfo gameAdInfo = null;
        if (allGamesList != null && allGamesList.size() > 0) {
            Random random = new Random();

            gameAdInfo = allGamesList.get(random.nextInt(allGamesList.size()));

            // Retry a bounded number of times to find a game whose ad is enabled
            int counter = 0;
            while (true) {
                // Stops at the first enabled game, or after size + 1 redraws. Example: with 4
                // games and only one enabled, at most 5 extra draws are made. If all are disabled,
                // the last game drawn is returned anyway.
                if (gameAdInfo.displayAd || counter > allGamesList.size()) {
                    break;
                }
                gameAdInfo = allGamesList.get(random.nextInt(allGamesList.size()));
                counter++;
            }
        }

        return gameAdInfo;
    }

    /**
     * When the file is missing, the read returns an empty string and no list results. allGamesList
     * then stays null, so the next pick reads the file again. Parse errors are swallowed for the
     * same outcome.
     */
    private void fillAllGamesList() {
        Gson gson = new Gson();
        Type gameListType = new TypeToken<List<GameAdInfo>>() {
        }.getType();
        String gamesJson = readGameMetadataFromFile();
        try {
            allGamesList = gson.fromJson(gamesJson, gameListType);
        } catch (Exception e) {
        }
    }

    /**
     * Applies immersive full-screen flags to whichever player views exist. The constants are View
     * flags reached through PlayerView.
     */
    public void hideSystemUi() {
        if (bigPlayerView != null)
            bigPlayerView.setSystemUiVisibility(PlayerView.SYSTEM_UI_FLAG_LOW_PROFILE
                    | PlayerView.SYSTEM_UI_FLAG_FULLSCREEN
                    | PlayerView.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | PlayerView.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | PlayerView.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | PlayerView.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        if (smallPlayerView != null)
            smallPlayerView.setSystemUiVisibility(PlayerView.SYSTEM_UI_FLAG_LOW_PROFILE
                    | PlayerView.SYSTEM_UI_FLAG_FULLSCREEN
                    | PlayerView.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | PlayerView.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | PlayerView.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | PlayerView.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public void releasePlayers() {
        releaseBigPlayer();
        releaseSmallPlayer();
    }

    /**
     * Frees the big decoder and nulls the field, so getBigPlayer returns null afterwards. The
     * window index is kept while the position is reset, and a second call does nothing.
     */
    private void releaseBigPlayer() {
        if (bigPlayer != null) {
            bigPlayWhenReady = false;
            bigPlaybackPosition = 0;
            // Window read before release; once released the player cannot be queried.
            bigCurrentWindow = bigPlayer.getCurrentWindowIndex();
            bigPlayer.release();
            bigPlayer = null;
        }
    }

    public void releaseSmallPlayer() {
        if (smallPlayer != null) {
            smallPlayWhenReady = true;
            smallPlaybackPosition = 0;
            smallCurrentWindow = smallPlayer.getCurrentWindowIndex();
            smallPlayer.release();
            smallPlayer = null;
        }
    }

    public void initializePlayers() {
        initializeBigPlayer();
        initializeSmallPlayer();
    }

    /**
     * Does nothing until createBigVideoView has found bigPlayerView. Each call builds a new
     * player, so the caller must release any previous one first.
     */
    private void initializeBigPlayer() {
        if (bigPlayerView != null) {
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
            // Small buffers (start after 1.5 s, hold at most 5 s) let the popup video become ready
            // quickly.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            2000, /*minBufferMs*/
                            5000, /*maxBufferMs*/
                            1500, /*bufferForPlaybackMs*/
                            2000 /*bufferForPlaybackAfterRebufferMs*/
                    ).build();
            bigPlayer = new SimpleExoPlayer.Builder(context)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .build();

            bigPlayerView.setPlayer(bigPlayer);

            // Requires bigVideoAdInfo to be set; createVideoPopupDialog assigns it first.
            MediaItem mediaItem = MediaItem.fromUri(bigVideoAdInfo.getVideoUrl());
            bigPlayer.setMediaItem(mediaItem);

            bigPlayer.setPlayWhenReady(bigPlayWhenReady);
            bigPlayer.seekTo(bigCurrentWindow, bigPlaybackPosition);
            bigPlayer.prepare();
        }
    }

    public boolean isGamesJsonFileExists() {
        return isGamesJsonFileExists;
    }

    /**
     * Like the big player, but with larger buffers (playback starts after 7.5 s of data and up to
     * 50 s is held) and with volume zero. It needs smallVideoAdInfo, which createSmallVideo sets
     * just before calling.
     */
    private void initializeSmallPlayer() {
        if (smallPlayerView != null) {
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            20000, /*minBufferMs*/
                            50000, /*maxBufferMs*/
                            7500, /*bufferForPlaybackMs*/
                            10000 /*bufferForPlaybackAfterRebufferMs*/
                    ).build();
            smallPlayer = new SimpleExoPlayer.Builder(context)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .build();
            smallPlayer.setVolume(0f);
            smallPlayerView.setPlayer(smallPlayer);

            MediaItem mediaItem = MediaItem.fromUri(smallVideoAdInfo.getSmallVideoUrl());
            smallPlayer.setMediaItem(mediaItem);

            smallPlayer.setPlayWhenReady(smallPlayWhenReady);
            smallPlayer.seekTo(smallCurrentWindow, smallPlaybackPosition);
            smallPlayer.prepare();
        }
    }

    public SimpleExoPlayer getBigPlayer() {
        return bigPlayer;
    }

    public AlertDialog getBigImageDialog() {
        return imgPopupDialog;
    }

    public SimpleExoPlayer getSmallPlayer() {
        return smallPlayer;
    }

    /**
     * If the dialog exists but its video is not yet ready, this call does nothing; the ready
     * listener shows it only if the flag was true when that player was set up. The first call
     * builds the view, picks a game and prepares the player.
     */
    public void showBigVideoPopup(boolean isDisplayWhenReady) {
        if (!isGamesJsonFileExists)
            return;

        if (videoPopupDialog != null && bigVideoReady) {
            videoPopupDialog.show();
        }

        if (videoPopupDialog == null) {
            createBigVideoView();
            createVideoPopupDialog(isDisplayWhenReady);
        }
    }

    /**
     * An existing dialog is shown at once, even if its image is still loading. The first call
     * builds the view and shows it after Glide delivers the image when the flag is true.
     */
    public void showBigImagePopup(boolean isDisplayWhenReady) {
        if (!isGamesJsonFileExists)
            return;

        if (imgPopupDialog != null) {
            imgPopupDialog.show();
        }

        if (imgPopupDialog == null) {
            createBigImageView();
            createImagePopupDialog(isDisplayWhenReady);
        }
    }

    /**
     * Picks a new random game, then prepares a fresh big player with a state listener. If the list
     * is empty, it returns before setting any listener, and the big video stays unready.
     */
    private void createVideoPopupDialog(boolean isDisplayWhenReady) {
        gameAdInfo = getRandomGameMetadata();

        if (gameAdInfo == null)
            return;
        bigVideoAdInfo = gameAdInfo;

        bigVideoReady = false;

        initializeBigPlayer();

        bigPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Ready means the first frames are buffered. The listener logs it, marks the video
                // ready and, on a first show request, opens the dialog; the show listener then
                // starts playback.
                if (Player.STATE_READY == state) {
                    Bundle bundle = new Bundle();
                    EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "video_big_event", "big_video_ready", "true");
                    bigVideoReady = true;
                    if (isDisplayWhenReady && videoPopupDialog != null) {
                        videoPopupDialog.show();
                    }
                } else if (Player.STATE_ENDED == state) {
                    if (videoPopupDialog != null && videoPopupDialog.isShowing() && bigPlayer != null) {
                        bigPlayer.seekTo(0);
                    }
                }
            }
        });

        // Controls are hidden, so a tap reaches the surface's click listener and opens the store
        // page.
        bigPlayerView.setControllerAutoShow(false);
        bigPlayerView.setUseController(false);
        View videoView = bigPlayerView.getVideoSurfaceView();
        if (videoView != null) {
            videoView.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "video_big_event", "big_video_click", "true");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The game that the video shows, whatever was picked for another ad since.
                intent.setData(Uri.parse(bigVideoAdInfo.getPlayStoreUrl()));
                // Restricts the intent to the store app package. If that app is absent,
                // startActivity throws ActivityNotFoundException, and nothing here catches it.
                intent.setPackage("com.android.vending");
                context.startActivity(intent);
            });
        }
        FloatingActionButton fabClose = bigVideoPopupView.findViewById(R.id.fab_close);
        fabClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Releasing before cancel frees the decoder. The dismiss listener then calls
                // release again, which does nothing, and prepares the next game.
                releaseBigPlayer();
                videoPopupDialog.cancel();
            }
        });
    }

    /**
     * Inflates the image dialog once. The dialog can be closed only through its close button,
     * because it cannot be cancelled by back or outside taps.
     */
    private void createBigImageView() {
        bigImagePopupView = LayoutInflater.from(context).inflate(R.layout.dialog_image_popup, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setCancelable(false);
        builder.setView(bigImagePopupView);

        imgPopupDialog = builder.create();
        imgPopupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Each dismissal draws a new random game and preloads its image without showing
                // it, so the next showBigImagePopup shows a different ad at once.
                createImagePopupDialog(false);
            }
        });
        imgPopupDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                isPopupShowedOnce = true;
            }
        });
    }

    /**
     * Reuses the single inflated view. Each call replaces the image, the click handler and the
     * close handler with ones for the new pick.
     */
    private void createImagePopupDialog(boolean isDisplayWhenReady) {
        gameAdInfo = getRandomGameMetadata();

        if (gameAdInfo == null)
            return;

        ImageView imageView = bigImagePopupView.findViewById(R.id.img_view);

        Glide.with(context)
                .load(gameAdInfo.getImgUrl()).placeholder(Utils.getLoadingSpinner(context))
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // The drawable is set as the background rather than as the image content,
                        // so it fills the view's bounds.
                        imageView.setBackground(resource);
                        if (isDisplayWhenReady && imgPopupDialog != null) {
                            imgPopupDialog.show();
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });

        imageView.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "video_big_event", "big_video_click", "true");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Reads the shared field when clicked, so a later pick by the small views or the video
            // popup changes which store page opens.
            intent.setData(Uri.parse(gameAdInfo.getPlayStoreUrl()));
            intent.setPackage("com.android.vending");
            context.startActivity(intent);
        });

        FloatingActionButton fabClose = bigImagePopupView.findViewById(R.id.fab_close);
        fabClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                releaseBigPlayer();
                // The video popup gets a prepared player again, as at onStart, so its next show
                // has one to play.
                initializeBigPlayer();
                imgPopupDialog.cancel();
            }
        });
    }

    /**
     * Inflates the video dialog once and finds bigPlayerView. It must run before
     * createVideoPopupDialog, which needs the view for the player and the close button.
     */
    private void createBigVideoView() {
        bigVideoPopupView = LayoutInflater.from(context).inflate(R.layout.dialog_video_popup, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setCancelable(false);
        builder.setView(bigVideoPopupView);

        videoPopupDialog = builder.create();
        videoPopupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Each dismissal, including cancel from the close button, frees the player and
                // prepares a new random game with the flag false. The next showBigVideoPopup then
                // shows it once it is ready.
                releaseBigPlayer();
                createVideoPopupDialog(false);
            }
        });
        videoPopupDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The dialog may be shown before a rebuilt player is ready; in that case it opens
                // without starting playback and without counting as a shown popup.
                if (bigVideoReady && bigPlayer != null) {
                    Bundle bundle = new Bundle();
                    EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "video_big_event", "big_video_play", "true");
                    isPopupShowedOnce = true;
                    bigPlayer.play();
                }
            }
        });

        bigPlayerView = bigVideoPopupView.findViewById(R.id.video_view);
    }

    /**
     * If a popup has already picked a game, that game is reused; otherwise a new pick is made here
     * and also stored in gameAdInfo for later callers.
     */
    public void createSmallImage(Context context, ImageView v) {
        if (!isGamesJsonFileExists)
            return;

        if (gameAdInfo == null) {
            gameAdInfo = getRandomGameMetadata();

            if (gameAdInfo == null)
                return;
        }
        // The game pictured, whatever a popup picks after this.
        final GameAdInfo smallImageAdInfo = gameAdInfo;

        // The view is kept in a field, which the Glide callback reads. A later call with another
        // view redirects any load still pending from this call.
        this.smallImageView = v;

        Glide.with(context)
                .load(smallImageAdInfo.getSmallImgUrl()).placeholder(Utils.getLoadingSpinner(context))
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        smallImageView.setImageDrawable(resource);
                        Bundle bundle = new Bundle();
                        EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "img_small_event", "small_img_ready", "true");

                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });

        smallImageView.setOnClickListener(v2 -> {
            Bundle bundle = new Bundle();
            EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "img_small_event", "small_img_click", "true");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(smallImageAdInfo.getPlayStoreUrl()));
            intent.setPackage("com.android.vending");
            context.startActivity(intent);
        });
    }



    /**
     * Loads a fixed bundled image from the app's assets and links to a fixed store page. It skips
     * the file flag, so it works before any fetch, and each tap increments a press counter in
     * shared preferences.
     */
    public void createSmallImageHardcoded(Context context, ImageView v) {

        String gameName = "jump_fish_jump";
        this.smallImageView = v;

        Glide.with(context)
                .load("file:///android_asset/"+gameName+".webp").placeholder(Utils.getLoadingSpinner(context))
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        smallImageView.setImageDrawable(resource);
                        Bundle bundle = new Bundle();
                        EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "img_small_event", "small_img_ready", "true");

                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });

        smallImageView.setOnClickListener(v2 -> {
            Utils.updateNumOfSmallAdPress(sharedpref);
            Bundle bundle = new Bundle();
            EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "img_small_event", "small_img_click", "true");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.romromgames.JumpFishJump"));
            intent.setPackage("com.android.vending");
            context.startActivity(intent);
        });
    }

    /**
     * Shares the default pick with createSmallImage. It replaces smallPlayerView and builds a new
     * small player, so any previous small player should be released first.
     */
    public void createSmallVideo(Context context, PlayerView v) {
        if (!isGamesJsonFileExists)
            return;

        if (gameAdInfo == null) {
            gameAdInfo = getRandomGameMetadata();

            if (gameAdInfo == null)
                return;
        }
        smallVideoAdInfo = gameAdInfo;

        this.smallPlayerView = v;

        // Must follow the field assignments above, because initializeSmallPlayer reads both
        // smallPlayerView and smallVideoAdInfo.
        initializeSmallPlayer();

        smallPlayerView.setControllerAutoShow(false);
        smallPlayerView.setUseController(false);
        View videoView = smallPlayerView.getVideoSurfaceView();
        if (videoView != null) {
            videoView.setOnClickListener(v2 -> {
                Bundle bundle = new Bundle();
                EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "video_small_event", "small_video_click", "true");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(smallVideoAdInfo.getPlayStoreUrl()));
                intent.setPackage("com.android.vending");
                context.startActivity(intent);
            });
        }
        smallPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Rewinding on end makes the muted small video loop indefinitely, since its
                // playWhenReady stays true.
                if (Player.STATE_ENDED == state) {
                    if (smallPlayer != null) {
                        smallPlayer.seekTo(0);
                    }
                } else if (Player.STATE_READY == state) {
                    Bundle bundle = new Bundle();
                    EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "video_small_event", "small_video_ready", "true");
                }
            }
        });

        // Keeps the player muted again, after the volume set inside initializeSmallPlayer.
        if (smallPlayer != null) {
            smallPlayer.setVolume(0f);
        }
    }

    /**
     * True after the image dialog has opened once, or after the video dialog has opened with a
     * ready player.
     */
    public boolean isPopupShowedOnce() {
        return isPopupShowedOnce;
    }

    /**
     * Both timestamps are cut to local midnight, so this counts calendar-day boundaries. Example:
     * 23:00 one day to 01:00 the next gives 1. If either date fails to parse, it returns 10, which
     * isUpdated treats as stale.
     */
    private int compareDaysPassed(long firstDateInSeconds, long secondDateInSeconds) {
        Date firstDate = getDate(firstDateInSeconds);
        Date secondDate = getDate(secondDateInSeconds);
        if (firstDate != null && secondDate != null) {
            return (int) getUnitBetweenDates(firstDate, secondDate, TimeUnit.DAYS);
        }
        return 10;
    }

    /**
     * TimeUnit.convert truncates toward zero, so 47 hours gives 1 day. If the end is earlier than
     * the start, the result is negative.
     */
    private static long getUnitBetweenDates(Date startDate, Date endDate, TimeUnit unit) {
        long timeDiff = endDate.getTime() - startDate.getTime();
        return unit.convert(timeDiff, TimeUnit.MILLISECONDS);
    }

    // Truncates the timestamp to the start of its day
    private Date getDate(long dateInSeconds) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(dateInSeconds * 1000);
        String date = DateFormat.format("dd-MM-yyyy", cal).toString();

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        Date dateRepresentation = null;
        try {
            dateRepresentation = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateRepresentation;
    }

    private boolean successWriteGamesMetadataToFile(String gamesJson) {
        boolean isSuccessWrite = false;
        try {
            // MODE_PRIVATE replaces any earlier file, so each update stores only the latest
            // collection. A write failure leaves the flag and the stamp unchanged.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
            outputStreamWriter.write(gamesJson);
            outputStreamWriter.close();
            isGamesJsonFileExists = true;
            isSuccessWrite = true;
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        return isSuccessWrite;
    }

    /**
     * Joins lines without separators, which suits the single-line compact JSON that Gson writes. A
     * missing file, or any other IOException, is logged and yields an empty string.
     */
    private String readGameMetadataFromFile() {
        String ret = "";
        try {
            InputStream inputStream = context.openFileInput(FILE_NAME);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("login activity", "File not found: " + e.toString());
        }
        return ret;
    }
}
