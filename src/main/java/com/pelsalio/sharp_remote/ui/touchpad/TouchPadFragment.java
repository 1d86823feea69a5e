/*
 * Runs a touchpad screen that turns gestures, a volume slider and four bar buttons into
 * remote-control key presses. onAttach stores the host as the Orchestrator. onCreateView then gets
 * or creates the shared remote control, may offer a device-search dialog, wires the inputs and
 * loads a banner ad. Every input ends in transmitButton, which sends the key only while the remote
 * is connected, optionally vibrates, and counts non-volume presses toward the rate-app prompt;
 * when disconnected it shows a reused toast instead. MyGestureListener decodes swipes, taps,
 * double taps and long presses into D-pad, enter, back and home keys.
 */
package com.pelsalio.sharp_remote.ui.touchpad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.common.ButtonKeyCode;
import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.common.Utils;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.remotecontrol.IRemoteControl;
import com.pelsalio.sharp_remote.service.RateAppService;
import com.pelsalio.sharp_remote.ui.remote.RedirectDialogToSearchDevice;
import com.pelsalio.sharp_remote.ui.remote.RemoteFragment;
import com.google.android.gms.ads.AdView;

import java.util.Objects;

public class TouchPadFragment extends Fragment {
    /**
     * Host activity, cast in onAttach; it supplies the remote control, the ad service and the
     * ads-free flag.
     */
    private Orchestrator orchestrator;
    private SharedPreferences sharedpref;
    private Context mContext;
    /**
     * Receives every touch on the touchpad area and reports decoded gestures to MyGestureListener.
     */
    private GestureDetectorCompat mDetector;
    /**
     * Shared with the host through the orchestrator, so other screens send through the same
     * instance.
     */
    private IRemoteControl remoteControl;

    //Buttons
    private RemoteButton volumeUpButton = new RemoteButton(ButtonKeyCode.VOLUME_UP.getValue());
    private RemoteButton volumeDownButton = new RemoteButton(ButtonKeyCode.VOLUME_DOWN.getValue());
    private RemoteButton volumeMuteButton = new RemoteButton(ButtonKeyCode.VOLUME_MUTE.getValue());
    private RemoteButton chanUpButton = new RemoteButton(ButtonKeyCode.CHANNEL_UP.getValue());
    private RemoteButton chanDownButton = new RemoteButton(ButtonKeyCode.CHANNEL_DOWN.getValue());

    /**
     * Counts successful non-volume presses since this fragment instance was created; a recreated
     * fragment starts again at zero.
     */
    private int buttonClickCounter = 0;

    /**
     * Kept so a new error message replaces the text of the existing toast instead of stacking
     * another; null until the first error.
     */
    private Toast toast;

    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_touch_pad, container, false);

        // onAttach normally sets mContext first, so the application context is only a fallback for
        // when it is still null.
        if(mContext == null){
            mContext = getActivity().getApplicationContext();
        }

        sharedpref = mContext.getSharedPreferences("remotesAppSettings", Context.MODE_PRIVATE);
        mDetector = new GestureDetectorCompat(mContext, new MyGestureListener());

        // configRemote must run before the dialog check, because showRedirectDialogToSearchDevice
        // reads remoteControl.isConnected().
        configRemote();
        showRedirectDialogToSearchDevice();
        configTouchpad(root);
        configVolumeSeekbar(root);
        configBarButtons(root);

        AdView adView = root.findViewById(R.id.adView);
        orchestrator.getAdService().createAndLoadBannerAd(adView, orchestrator.isAdsFree());

        return root;
    }

    private void showRedirectDialogToSearchDevice() {
        // The dialog appears only when the remote is disconnected and the stored
        // DONT_SHOW_DIALOG_CHECKBOX flag is not set; a missing key counts as false.
        if(!remoteControl.isConnected() && !sharedpref.getBoolean("DONT_SHOW_DIALOG_CHECKBOX", false)) {
            FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
            RedirectDialogToSearchDevice dialogFragment = new RedirectDialogToSearchDevice();
            dialogFragment.show(fm, "DialogFrag");
        }
    }

    /**
     * Bar buttons pass true so a successful press vibrates, unlike slider steps and taps.
     */
    private void configBarButtons(View root) {
        Button volupButton = root.findViewById(R.id.volup);
        volupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                transmitButton(volumeUpButton, true);
            }
        });

        Button voldownButton = root.findViewById(R.id.voldown);
        voldownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                transmitButton(volumeDownButton, true);
            }
        });

        Button chupButton = root.findViewById(R.id.chup);
        chupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                transmitButton(chanUpButton, true);
            }
        });

        Button chdownButton = root.findViewById(R.id.chdown);
        chdownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                transmitButton(chanDownButton, true);
            }
        });
    }


    @SuppressLint("ClickableViewAccessibility")
    private void configTouchpad(View root) {
        LinearLayout touchpadArea = root.findViewById(R.id.touchpad_layout);
        touchpadArea.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The listener returns true for every event, so the view keeps receiving the moves
                // and the release of each gesture even though the gesture listener's onDown
                // returns false.
                mDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    private void configRemote() {
        RemoteType remoteType = orchestrator.getOriginalRemoteType();
        remoteControl = orchestrator.getRemoteControl();
        // On first use this creates a remote matching the original remote type and stores it on
        // the orchestrator for reuse; init runs on every view creation either way.
        if (remoteControl == null) {
            remoteControl = Utils.getRemoteControl(remoteType);
            orchestrator.setRemoteControl(remoteControl);
        }

        remoteControl.init(mContext);
    }

    private void configVolumeSeekbar(View root) {
        final ImageView volumeIcon = root.findViewById(R.id.ic_volume);
        final SeekBar volumeSeekBar = root.findViewById(R.id.volume_seekbar);
        // Set before the listener is attached, so this starting value of 20 sends no key.
        volumeSeekBar.setProgress(20);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Starts at the bar's starting value, so the first move down counts as a decrease.
            int prevValue = volumeSeekBar.getProgress();
            // Each change sends one key: reaching 0 sends mute, a value below the previous one
            // sends volume down, and anything else sends volume up. For example, 20 to 18 sends
            // down, 18 to 25 sends up, and 3 to 0 sends mute. Only one key is sent per callback
            // whatever the step size, and fromUser is not checked, so programmatic changes also
            // transmit.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress <= 0) {
                    transmitButton(volumeMuteButton, false);
                    volumeIcon.setImageResource(R.drawable.ic_volume_mute);
                } else if (progress < prevValue) {
                    transmitButton(volumeDownButton, false);
                    volumeIcon.setImageResource(R.drawable.ic_volume);
                } else {
                    transmitButton(volumeUpButton, false);
                    volumeIcon.setImageResource(R.drawable.ic_volume);
                }

                // Stored after sending so the next callback compares against this position.
                prevValue = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Fails fast with a clearer message when the host activity is not an Orchestrator.
        try {
            mContext = context;
            orchestrator = (Orchestrator) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Orchestrator");
        }
    }

    private void transmitButton(RemoteButton button, boolean vibrating) {
        // Ignores presses that arrive before configRemote has set the remote.
        if(remoteControl == null) return;
        if (remoteControl.isConnected()) {
            // Vibration and the rate counter follow only a send that the remote control reports as
            // successful.
            boolean isOk = remoteControl.tryToTransmitButton(button);

            //Checking buttons for actions
            if (isOk) {
                if (vibrating) Utils.vibrate((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE), sharedpref);

                // Volume buttons don't count towards the rate dialog
                if (!button.getKeyCode().equals(ButtonKeyCode.VOLUME_UP.getValue()) && !button.getKeyCode().equals(ButtonKeyCode.VOLUME_DOWN.getValue())) {
                    // Mute, channel and gesture keys all count here; the running total and
                    // RemoteFragment's threshold are passed on, and RateAppService decides whether
                    // to show the prompt.
                    buttonClickCounter++;
                    RateAppService.showRateDialogIfNeeded(mContext, buttonClickCounter, RemoteFragment.CLICKS_BEFORE_RATE_DIALOG);
                }
            }
        } else {
            showAToast(mContext.getResources().getString(R.string.touchpad_error_message));
        }
    }

    private void showAToast(String st) {
        try {
            // On the first call toast is null, so this throws and the catch builds a new toast;
            // after that the existing toast just gets the new text.
            toast.getView().isShown();
            toast.setText(st);
        } catch (Exception e) {
            toast = Toast.makeText(mContext, st, Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Maps gestures to keys: single tap to enter, double tap to back, long press to home, and a
     * fling to the D-pad key in its dominant direction. Only the long press and flings vibrate.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        RemoteButton dpadUpButton = new RemoteButton(ButtonKeyCode.DPAD_UP.getValue());
        RemoteButton dpadDownButton = new RemoteButton(ButtonKeyCode.DPAD_DOWN.getValue());
        RemoteButton dpadLeftButton = new RemoteButton(ButtonKeyCode.DPAD_LEFT.getValue());
        RemoteButton dpadRightButton = new RemoteButton(ButtonKeyCode.DPAD_RIGHT.getValue());
        RemoteButton enterButton = new RemoteButton(ButtonKeyCode.ENTER.getValue());
        RemoteButton backButton = new RemoteButton(ButtonKeyCode.BACK.getValue());
        RemoteButton homeButton = new RemoteButton(ButtonKeyCode.HOME.getValue());

        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            transmitButton(backButton, false);

            return true;
        }

        public void onLongPress(MotionEvent event) {
            transmitButton(homeButton, true);
        }

        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Fires only once the double-tap timeout passes without a second tap, so a double tap
            // never also sends enter.
            transmitButton(enterButton, false);

            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            SwipeDirection direction = getSwipeDirection(event1, event2);
            // Every SwipeDirection value has a case, so each fling sends exactly one key.
            switch (direction) {
                case UP:
                    transmitButton(dpadUpButton, true);
                    break;
                case DOWN:
                    transmitButton(dpadDownButton, true);
                    break;
                case LEFT:
                    transmitButton(dpadLeftButton, true);
                    break;
                case RIGHT:
                    transmitButton(dpadRightButton, true);
                    break;
            }
            return true;
        }

        /**
         * The larger of the horizontal and vertical distances picks the axis, and ties count as
         * vertical. Screen Y grows downward, so an end point above the start means up. For
         * example, from (100,200) to (160,180), dx 60 beats dy 20 and X increased, so the result
         * is RIGHT.
         */
        private SwipeDirection getSwipeDirection(MotionEvent event1, MotionEvent event2){
            boolean movingRight=event1.getX()<event2.getX();
            boolean movingUp=event1.getY()>event2.getY();
            if(Math.abs(event1.getX()-event2.getX())>Math.abs(event1.getY()-event2.getY())){
                return movingRight ? SwipeDirection.RIGHT : SwipeDirection.LEFT;
            } else {
                return movingUp ? SwipeDirection.UP : SwipeDirection.DOWN;
            }
        }
    }

    enum SwipeDirection{LEFT, RIGHT, UP, DOWN}
}
