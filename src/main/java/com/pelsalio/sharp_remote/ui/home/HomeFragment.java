/*
 * Shows the home screen: a progress bar fills in 10% steps while the ad service from the host's
 * Orchestrator loads a big ad, then the progress area is hidden and the home content and a small
 * ad are shown. onAttach must run first because onCreateView reads orchestrator. onCreateView
 * wires four navigation buttons, places a fixed small image ad unless the app is ads free, and
 * starts one countdown. That countdown is kept so onDestroyView can cancel it. It ends early once
 * the big ad is ready, as a showing dialog or a ready player; both paths share progressAmount and
 * end in showContent.
 */
package com.pelsalio.sharp_remote.ui.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.service.custom.ads.InternalAdsService;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

public class HomeFragment extends Fragment {
    private ScrollView homeContentContainer;
    private ProgressBar progressBar;
    private TextView progressText;
    private LinearLayout progressContainer;
    /**
     * Big video ad player from the service; set to null when a video countdown is built, then
     * fetched on each tick until the service returns one.
     */
    private SimpleExoPlayer bigPlayer;
    /**
     * Big image ad dialog from the service; set to null when an image countdown is built, then
     * fetched on each tick until the service returns one.
     */
    private AlertDialog imgPopupDialog;
    /**
     * The one started countdown, kept so onDestroyView can cancel it.
     */
    private CountDownTimer countDownTimer;

    private Orchestrator orchestrator;

    /**
     * Both countdowns share this field. getCountDownTimer sets it back to 0, so each countdown
     * runs from 0 to 100%.
     */
    private int progressAmount = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        LinearLayout btnChooseRemoteLayout = root.findViewById(R.id.btn_layout_choose_remote);
        LinearLayout btnNoAdsLayout = root.findViewById(R.id.btn_layout_no_ads);
        LinearLayout btnContactUsLayout = root.findViewById(R.id.btn_layout_contact_us);
        LinearLayout btnRemoteNotWorkingLayout = root.findViewById(R.id.btn_layout_remote_not_working);
        configButtonsListeners(btnChooseRemoteLayout, btnNoAdsLayout,
                btnContactUsLayout, btnRemoteNotWorkingLayout);

        progressContainer = root.findViewById(R.id.progress_container);
        progressText = root.findViewById(R.id.text_view_progress);
        progressBar = root.findViewById(R.id.progress_bar);
        homeContentContainer = root.findViewById(R.id.home_container);
        // orchestrator is set in onAttach, which runs before onCreateView.
        InternalAdsService internalAdsService = orchestrator.getInternalAdsService();
        // The fixed small image is placed only when the app is not ads free; the countdown below
        // starts either way.
        if (!orchestrator.isAdsFree()) {
            configHomeCustomAds(root);
        }
        // displayGamePopAdDialog returns true, so the image countdown is chosen and the null
        // player view is not passed on.
        countDownTimer = getCountDownTimer(internalAdsService, null, root.findViewById(R.id.small_img_view), displayGamePopAdDialog(internalAdsService));
        return root;
    }

    /**
     * The countdown updates this view, so it ends with it; the next view starts its own.
     */
    @Override
    public void onDestroyView() {
        countDownTimer.cancel();
        super.onDestroyView();
    }

    private void configHomeCustomAds(@NonNull View root) {
        ImageView smallImageView = root.findViewById(R.id.small_img_view);
        InternalAdsService internalAdsService = orchestrator.getInternalAdsService();
        setSmallAdImageHardcoded(internalAdsService, smallImageView);
    }

    /**
     * Picks the image or the video small ad by isGameAd; the video branch requires a non-null
     * player view.
     */
    private void setSmallPlayerAd(InternalAdsService internalAdsService, PlayerView smallPlayerView, ImageView smallImageView, boolean isGameAd) {
        if (isGameAd) {
            setSmallPlayerAdImage(internalAdsService, smallImageView);
        } else {
            setSmallPlayerAdVideo(internalAdsService, smallPlayerView);
        }
    }

    /**
     * Resets the shared progressAmount to 0, then builds the matching countdown; the returned
     * timer has already been started.
     */
    private CountDownTimer getCountDownTimer(InternalAdsService internalAdsService, PlayerView smallPlayerView,
                                             ImageView smallImageView, boolean isGameAd) {
        CountDownTimer timer;
        progressAmount = 0;

        if (!isGameAd) {
            timer = configProgressBar(internalAdsService, smallPlayerView);
        } else {
            timer = configProgressBarImage(internalAdsService, smallImageView);
        }

        return timer;
    }

    @SuppressLint("StaticFieldLeak")
    private CountDownTimer configProgressBar(InternalAdsService internalAdsService, PlayerView smallPlayerView) {
        bigPlayer = null;
        // Runs for 10 s with a tick each second, and each tick adds 10. Example: after 3 ticks the
        // bar and text show 30%, so the bar nears 100% by the end.
        return new CountDownTimer(10_000, 1_000) {
            @Override
            public void onTick(long millisUntilFinished) {
                progressAmount += 10;
                progressBar.setProgress(progressAmount);
                progressText.setText(progressAmount + "%");

                // The service is asked for the big player only until it returns one; after that no
                // more lookups or listeners are added.
                if (bigPlayer == null) {
                    bigPlayer = internalAdsService.getBigPlayer();

                    if (bigPlayer != null) {
                        if (bigPlayer.getPlaybackState() == Player.STATE_READY) {
                            // The countdown is cancelled first, so its own onFinish does not
                            // run again when the 10 s elapse.
                            cancel();
                            onFinish();
                        } else {
                            // Not ready yet, so the countdown finishes as soon as the player
                            // reports STATE_READY, cancelling first so the timer's own onFinish
                            // does not also run.
                            bigPlayer.addListener(new Player.EventListener() {
                                @Override
                                public void onPlaybackStateChanged(int state) {
                                    if (Player.STATE_READY == state) {
                                        cancel();
                                        onFinish();
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                // Reached when the 10 s elapse or early once the big player is ready; places the
                // small video ad and reveals the home content.
                setSmallPlayerAdVideo(internalAdsService, smallPlayerView);
                showContent();
            }
        }.start();
    }

    private CountDownTimer configProgressBarImage(InternalAdsService internalAdsService, ImageView smallImageView) {
        // Cleared so the first tick of this countdown asks the service for a dialog.
        imgPopupDialog = null;
        return new CountDownTimer(10_000, 1_000) {
            @Override
            public void onTick(long millisUntilFinished) {
                progressAmount += 10;
                progressBar.setProgress(progressAmount);
                progressText.setText(progressAmount + "%");

                // Once a dialog is returned, its show listener ends the countdown early; if the
                // service never returns one, the timer runs the full 10 s.
                if (imgPopupDialog == null) {
                    imgPopupDialog = internalAdsService.getBigImageDialog();

                    if (imgPopupDialog != null) {
                        imgPopupDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                // Cancelled first so the timer cannot call onFinish a second time
                                // when the 10 s elapse.
                                cancel();
                                onFinish();
                            }
                        });
                    }
                }
            }

            @Override
            public void onFinish() {
                // Reached when the 10 s elapse or when the big image dialog is shown; places the
                // small image ad and reveals the home content.
                setSmallPlayerAdImage(internalAdsService, smallImageView);
                showContent();
            }
        }.start();
    }

    private void configButtonsListeners(LinearLayout btnChooseRemoteLayout, LinearLayout btnNoAdsLayout,
                                        LinearLayout btnContactUsLayout, LinearLayout btnRemoteNotWorkingLayout) {

        // Each button navigates to its own destination through the host's navigation.
        btnChooseRemoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orchestrator.getNavigation().navigate(R.id.nav_choose_remote);
            }
        });

        btnNoAdsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orchestrator.getNavigation().navigate(R.id.nav_ads_free);
            }
        });

        btnContactUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orchestrator.getNavigation().navigate(R.id.nav_contact_us);
            }
        });

        btnRemoteNotWorkingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orchestrator.getNavigation().navigate(R.id.nav_not_working);
            }
        });
    }

    /**
     * Swaps the progress area for the home content; both countdowns call it from onFinish.
     */
    private void showContent() {
        progressContainer.setVisibility(View.GONE);
        homeContentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the image view visible and lets the service fill it, then, if the service has a small
     * player, makes the view visible again when that player reaches STATE_READY.
     */
    private void setSmallPlayerAdImage(InternalAdsService internalAdsService, @NonNull ImageView smallImageView) {
        smallImageView.setVisibility(View.VISIBLE);
        internalAdsService.createSmallImage(getContext(), smallImageView);
        SimpleExoPlayer player = internalAdsService.getSmallPlayer();
        if (player != null) {
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (Player.STATE_READY == state) {
                        smallImageView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

    }

    /**
     * Used in onCreateView when the app is not ads free; unlike the countdown paths, it adds no
     * player listener.
     */
    private void setSmallAdImageHardcoded(InternalAdsService internalAdsService, @NonNull ImageView smallImageView) {
        smallImageView.setVisibility(View.VISIBLE);
        internalAdsService.createSmallImageHardcoded(getContext(), smallImageView);
    }

    /**
     * Makes the player view visible and lets the service fill it, then sets it visible again when
     * the service's small player, if any, reaches STATE_READY.
     */
    private void setSmallPlayerAdVideo(InternalAdsService internalAdsService, @NonNull PlayerView smallPlayerView) {
        smallPlayerView.setVisibility(View.VISIBLE);
        internalAdsService.createSmallVideo(getContext(), smallPlayerView);
        SimpleExoPlayer player = internalAdsService.getSmallPlayer();
        if (player != null) {
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (Player.STATE_READY == state) {
                        smallPlayerView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement Orchestrator; if it does not, the cast fails and is
        // rethrown with a message naming the context.
        try {
            orchestrator = (Orchestrator) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Orchestrator");
        }
    }

    /**
     * Returns true for every input without reading the service, so getCountDownTimer takes the
     * image path.
     */
    private boolean displayGamePopAdDialog(InternalAdsService internalAdsService) {
        return true;
    }
}
