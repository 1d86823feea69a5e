/*
 * Shows a remote-control image, turns touches on it into button transmissions, and keeps the
 * connection status bar, the action bar discovery switch and an air-conditioner status bar in
 * step. onAttach must run first, because it stores the host as the Orchestrator and the context
 * that onCreateView uses to load the layout, the settings and the remote control. Button
 * rectangles are built only after the image has been loaded and laid out, so touches before that
 * match no button. Each touched button goes first to the orchestrator's remote control and, if
 * that fails, to a separate infrared sender that exists only for non-IR remote types. Successful
 * sends drive vibration, rate prompts and the is-it-working dialog.
 */
package com.pelsalio.sharp_remote.ui.remote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavDestination;

import com.pelsalio.irsupport.patterns.PatternType;
import com.pelsalio.irsupport.transmit.TransmitterType;
import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.RemoteRefreshCallback;
import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.common.Utils;
import com.pelsalio.sharp_remote.model.ACStatus;
import com.pelsalio.sharp_remote.model.CustomizedWifiDeviceInfo;
import com.pelsalio.sharp_remote.model.RemoteACButton;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.remotecontrol.AndroidBasedSmartRemote;
import com.pelsalio.sharp_remote.remotecontrol.ConnectSDKRemote;
import com.pelsalio.sharp_remote.remotecontrol.IRemoteControl;
import com.pelsalio.sharp_remote.remotecontrol.InfraredRemote;
import com.pelsalio.sharp_remote.service.ConnectSDKDeviceByIp;
import com.pelsalio.sharp_remote.service.RateAppService;
import com.pelsalio.sharp_remote.service.RemoteProcessingService;
import com.pelsalio.sharp_remote.service.custom.ads.InternalAdsService;
import com.pelsalio.sharp_remote.views.RemoteLayoutView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class RemoteFragment extends Fragment {
    /**
     * Passed to RateAppService with the running success count after each successful transmission.
     */
    public static final int CLICKS_BEFORE_RATE_DIALOG = 4;
    /**
     * Compared for equality with buttonClickCounter before it is incremented, so the dialog opens
     * on the touch that follows the seventh, and then the tenth, successful transmission.
     */
    private static final int MIN_CLICKS_BEFORE_IS_WORKING_DIALOG = 7;
    private static final int MIN_CLICKS_BEFORE_IS_WORKING_DIALOG_SECOND_TRY = 10;
    public static final String TAG = "RemoteDebug";
    private IRemoteControl remoteControl;
    /**
     * Stays null when the original remote type is IR; otherwise it is a fallback sender for
     * buttons the main control cannot transmit.
     */
    private InfraredRemote infraRemote = null;
    private ImageView remoteImageView;
    private RemoteLayoutView remoteLayoutView;
    private LinearLayout connectionStatusLayout;
    private LinearLayout acDetailsBar;
    private ImageView acModeIcon;

    private TextView acCelsiusText;
    private TextView acFanSpeedText;
    /**
     * Built by initACStatus once AC entries are parsed; AC updates run only when remoteACButtons
     * is non-empty, which implies this has already been built.
     */
    private ACStatus acStatus = null;
    /**
     * Empty until button processing finishes after the image is laid out, so early touches hit
     * nothing; it is replaced as a whole, not appended to.
     */
    private ArrayList<RemoteButton> remoteButtons = new ArrayList<>();
    /**
     * Keyed by settings such as AC_MODES and by state keys built by ACStatus; it is loaded from
     * the raw remote file only when the orchestrator reports an AC remote.
     */
    private HashMap<String, RemoteACButton> remoteACButtons = new HashMap<>();
    private TextView connectionStatusTextview;
    private Context context;
    /**
     * Counts successful transmissions for this fragment instance only, and starts again at zero
     * whenever the fragment is recreated.
     */
    private int buttonClickCounter = 0;
    private Switch openSmartDeviceDiscoverySwitch;
    private String remoteRawFilePath;
    private String remoteImageNameOnIntent;
    private Orchestrator orchestrator;
    private ImageView acSwingIcon;
    /**
     * True when the status bar was last configured while the control was connected.
     * handleTouchEvent treats a false value with a now-connected control as the signal to rerun
     * that configuration.
     */
    private boolean remoteMetadataConnected = false;
    private SharedPreferences sharedpref;
    private final Random rand = new Random();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remote, container, false);
        // Relies on the context stored in onAttach.
        sharedpref = context.getSharedPreferences("remotesAppSettings", Context.MODE_PRIVATE);

        final RemoteProcessingService remoteProcessor = new RemoteProcessingService(context);
        // fetchVariables must come first, because it fills the view fields and the raw file path
        // and image name that initLayout reads.
        fetchVariables(view);
        initLayout(view, remoteProcessor, remoteRawFilePath);
        RemoteType remoteType = orchestrator.getOriginalRemoteType();
        // Non-IR remotes also get an infrared sender, used when the main control fails to transmit
        // a button.
        if (!RemoteType.IR.equals(remoteType)) {
            infraRemote = new InfraredRemote();
            infraRemote.init(context);
        }
        // A control the host already holds is reused; only when there is none is a new one made
        // for the type and handed back to the orchestrator.
        remoteControl = orchestrator.getRemoteControl();
        if (remoteControl == null) {
            remoteControl = Utils.getRemoteControl(remoteType);
            orchestrator.setRemoteControl(remoteControl);
        }
        remoteControl.init(context);
        // The three calls below read remoteControl, so it must be set and initialized first.
        configConnectionStatus(remoteType);
        configSmartDeviceConnectionSwitch(remoteType);
        showRedirectDialogToSearchDevice(remoteType);
        AdView adView = view.findViewById(R.id.adView);
        orchestrator.getAdService().createAndLoadBannerAd(adView, orchestrator.isAdsFree());
        showSmallCustomAd(view);
        // AC views are looked up after initLayout, but the code that uses them runs later from a
        // posted runnable or a layout listener, so the fields are set by then.
        initAcViews(view);
        return view;
    }

    private void initAcViews(View view){
        acDetailsBar = view.findViewById(R.id.ac_details_bar);
        acModeIcon = view.findViewById(R.id.ac_mode_icon);
        acSwingIcon = view.findViewById(R.id.ac_swing_icon);
        acCelsiusText = view.findViewById(R.id.ac_celsius_text);
        acFanSpeedText = view.findViewById(R.id.ac_fan_speed_text);
        // The bar is hidden for non-AC remotes; for AC remotes, fetchRemoteACButtons may still
        // hide it when the file has no AC entries.
        if (!orchestrator.isAC()) {
            acDetailsBar.setVisibility(View.GONE);
        }
    }

    private void initACStatus(){
        int acMaxWind;
        int acMinDegree;
        int acMaxDegree;
        String acModes ="";
        // A missing entry yields -1 for each number and an empty string for modes, and ACStatus is
        // built from those values as given.
        acMaxWind = getIntValueForACBtn("AC_FAN_MAX_SPEED");
        acMinDegree = getIntValueForACBtn("AC_MIN_DEGREE");
        acMaxDegree = getIntValueForACBtn("AC_MAX_DEGREE");
        if (remoteACButtons.containsKey("AC_MODES")) {
            RemoteACButton modesBtn = remoteACButtons.get("AC_MODES");
            if (modesBtn != null){
                acModes = modesBtn.getVal();
            }
        }
        // The swing indicator is shown only when the file defines at least one swing code.
        if (remoteACButtons.containsKey("swing_off") || remoteACButtons.containsKey("swing_on")){
            acSwingIcon.setVisibility(View.VISIBLE);
        } else{
            acSwingIcon.setVisibility(View.GONE);
        }
        acStatus = new ACStatus(acMaxDegree, acMinDegree, acMaxWind, acModes);
    }

    /**
     * Returns the entry's value parsed as an int, or -1 when the key is absent or maps to null;
     * the value must be decimal text, or Integer.valueOf throws NumberFormatException.
     */
    private int getIntValueForACBtn(String key){
        if (remoteACButtons.containsKey(key)) {
            RemoteACButton acButton = remoteACButtons.get(key);
            if (acButton != null) {
                return Integer.valueOf(acButton.getVal());
            }
        }
        return -1;
    }

    private void showSmallCustomAd(View view){
        RelativeLayout smallAdContainer = view.findViewById(R.id.small_ad_container);
        smallAdContainer.setVisibility(View.GONE);
        if (orchestrator.isAdsFree()) {
            return;
        }
        int numOfPress = Utils.getNumOfSmallAdPress(sharedpref);
         // The container stays hidden once three or more small-ad presses are stored; for example,
         // a stored count of 3 returns here with nothing shown.
         if (numOfPress >= 3){
            return;
        }
        InternalAdsService internalAdsService = orchestrator.getInternalAdsService();
        ImageView smallImageView = view.findViewById(R.id.small_img_view);
        smallAdContainer.setVisibility(View.VISIBLE);
        smallImageView.setVisibility(View.VISIBLE);

            internalAdsService.createSmallImageHardcoded(getContext(), smallImageView);

        ImageView smallAdCloseBtn = view.findViewById(R.id.small_ad_close);
        smallAdCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isAdInternalImage = true;
                if (!isAdInternalImage) {
                    internalAdsService.releaseSmallPlayer();
                }
                smallAdContainer.setVisibility(View.GONE);
            }
        });
    }
    /**
     * IR remotes have no connection, so the status bar is hidden for them.
     */
    private void configConnectionStatus(RemoteType remoteType){
        if (RemoteType.IR.equals(remoteType)){
            connectionStatusLayout.setVisibility(View.GONE);
        } else{
            connectionStatusLayout.setVisibility(View.VISIBLE);
            if (remoteControl.isConnected()) {
                // Spaces pad the device name inside the status text.
                final String deviceName = " " + remoteControl.getDeviceName() + " ";
                connectionStatusTextview.setText(deviceName);
                remoteMetadataConnected = true;
            } else {
                remoteMetadataConnected = false;
            }
            final RemoteRefreshCallback remoteRefreshCallback = getRemoteRefreshCallback();
            final ICallback connectionCallback = getRemoteConnectionCallback();
            // The IP is read once and captured by the click listener, so later taps reconnect to
            // the address known when this method last ran.
            final String remoteIpAddress = remoteControl.getDeviceIp();
            final ConnectSDKDeviceByIp connectSDKDeviceByIpService = new ConnectSDKDeviceByIp(remoteIpAddress, context);
            // Each call replaces the previous listener, which is how a rerun from handleTouchEvent
            // refreshes it after a late connection.
            connectionStatusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.vibrate((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE), sharedpref);
                    // When connected, a tap refreshes the link in a way that depends on the
                    // control's class; when not connected, it acts as a flip of the discovery
                    // switch.
                    if (remoteControl.isConnected()){
                        if (remoteControl instanceof AndroidBasedSmartRemote) {
                            // we only support refresh here
                            connectSDKDeviceByIpService.discoverAndConnect(remoteRefreshCallback);
                        } else if (remoteControl instanceof ConnectSDKRemote){
                            // A ConnectSDK control is replaced by a new AndroidBasedSmartRemote
                            // for the same IP and name. It is registered in the orchestrator
                            // before selection, and the refresh callback then copies it into
                            // remoteControl.
                            CustomizedWifiDeviceInfo deviceInfo = new CustomizedWifiDeviceInfo(remoteIpAddress, remoteControl.getDeviceName());
                            AndroidBasedSmartRemote remote = new AndroidBasedSmartRemote(context);
                            orchestrator.setRemoteControl(remote);
                            orchestrator.setRemoteType(RemoteType.DEFAULT.getValue());
                            remote.setRemoteRefreshCallback(remoteRefreshCallback);
                            remote.getCustomizedDeviceListListener().onDeviceSelected(deviceInfo);
                        } else {
                            // Any other control is re-registered with the original remote type
                            // before the disconnect and reconnect.
                            orchestrator.setRemoteControl( remoteControl);
                            orchestrator.setRemoteType(orchestrator.getOriginalRemoteType().getValue());
                            // Disconnects, then reconnects to the same IP. The outcome is reported
                            // by toast through connectionCallback, which also leaves a PIN screen.
                            remoteControl.disconnect();
                            remoteControl.connect(remoteIpAddress, context, connectionCallback);
                        }
                    } else{
                        // Falls back to the orchestrator's switch if none was found during setup.
                        if (openSmartDeviceDiscoverySwitch == null){
                            openSmartDeviceDiscoverySwitch = orchestrator.getActionBarSwitch();
                        }
                        // toggle does not fire the click listener, so the change is handled
                        // explicitly.
                        openSmartDeviceDiscoverySwitch.toggle();
                        handleSmartDeviceSwitchChange();
                    }

                }
            });
        }
    }
    private ICallback getRemoteConnectionCallback(){
        Activity activity = getActivity();
        // Strings and the activity are captured now; both callbacks post their work through
        // runOnUiThread, so they may be invoked from any thread.
        String connectionRefreshTryNow = activity.getResources().getString(R.string.connection_refresh_try_now);
        String failedRefreshTryAgain =  activity.getResources().getString(R.string.failed_refresh_try_again);
        return new ICallback() {
            public void onSuccess() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, connectionRefreshTryNow,Toast.LENGTH_SHORT).show();
                        // A reconnect that asked for a PIN leaves the PIN screen for the remote.
                        NavDestination destination = orchestrator.getNavigation().getCurrentDestination();
                        if (destination != null && destination.getId() == R.id.nav_pairing) {
                            orchestrator.getNavigation().navigate(R.id.action_nav_pairing_to_nav_remote);
                        }
                    }
                });
            }

            public void onFailure() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, failedRefreshTryAgain, Toast.LENGTH_SHORT).show();
                    }
                }); }
        };
    }
    private RemoteRefreshCallback getRemoteRefreshCallback(){
        String connectionRefreshTryNow = getResources().getString(R.string.connection_refresh_try_now);
        return new RemoteRefreshCallback() {
            public void onSuccess() {
                // Re-reads the orchestrator's control, picking up a control that was swapped in
                // while reconnecting, before showing the toast.
                remoteControl = orchestrator.getRemoteControl();
                Toast.makeText(context, connectionRefreshTryNow, Toast.LENGTH_SHORT).show();
            } };
    }


    private void showDialogIsRemoteWorking(){
        boolean firstDialogShown = Utils.getIsShowedRemoteNotWorkingDialog01(sharedpref);
        boolean secondDialogShown = Utils.getIsShowedRemoteNotWorkingDialog02(sharedpref);
        // Skipped once both stored flags are set; otherwise a new dialog is shown on every call.
        if (firstDialogShown && secondDialogShown){
            return;
        }
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        DialogIsRemoteWorking dialog = new DialogIsRemoteWorking();
        dialog.show(fm, "DialogFragRemoteWorking");
    }
    private void showRedirectDialogToSearchDevice(RemoteType remoteType){
        boolean dontShowDialog = sharedpref.getBoolean("DONT_SHOW_DIALOG_CHECKBOX", false);
        // Offered only for non-IR remotes that are not connected, unless the user has set the
        // DONT_SHOW_DIALOG_CHECKBOX preference.
        if (!RemoteType.IR.equals(remoteType) && !remoteControl.isConnected() && dontShowDialog == false){
            FragmentManager fm = requireActivity().getSupportFragmentManager();
            RedirectDialogToSearchDevice dialog = new RedirectDialogToSearchDevice();
            dialog.show(fm, "DialogFrag");
        }
    }

    private void configSmartDeviceConnectionSwitch(RemoteType remoteType){
        // Without an action bar switch from the host, nothing is configured here, including the
        // toolbar title listener.
        if (openSmartDeviceDiscoverySwitch == null){
            return;
        }
        if (RemoteType.IR.equals(remoteType)){
            openSmartDeviceDiscoverySwitch.setVisibility(View.GONE);
        } else{
            try {
                openSmartDeviceDiscoverySwitch.setVisibility(View.VISIBLE);
            } catch (NullPointerException npe){
                openSmartDeviceDiscoverySwitch = orchestrator.getActionBarSwitch();
                openSmartDeviceDiscoverySwitch.setVisibility(View.VISIBLE);
            }
            // The checked state mirrors the current connection, and the call also updates
            // remoteMetadataConnected.
            openSmartDeviceDiscoverySwitch.setChecked(isSmartRemoteTriggerStatusOn());
            // By the time the click listener runs, the switch has already changed state, so
            // handleSmartDeviceSwitchChange reads the new value.
            openSmartDeviceDiscoverySwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleSmartDeviceSwitchChange();
                }
            });
            // Clicking the toolbar title toggles the switch as well
            orchestrator.getToolbarTitle().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSmartDeviceDiscoverySwitch.toggle();
                    handleSmartDeviceSwitchChange();
                }
            });

        }
    }

    private void handleSmartDeviceSwitchChange(){
        Utils.vibrate((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE), sharedpref);
        // On opens the connect screen; off disconnects a connected control and hides the status
        // bar.
        if (openSmartDeviceDiscoverySwitch.isChecked()) {
            try {
                // If navigating by the action throws, for example when the current destination
                // does not define it, the connect destination is opened directly by its id.
                orchestrator.getNavigation().navigate(R.id.action_nav_remote_to_nav_connect);
            } catch (Exception e) {
                orchestrator.getNavigation().navigate(R.id.nav_connect);
            }
        } else {
            if (remoteControl.isConnected()) {
                Log.i(TAG,"Disconnecting remote");
                connectionStatusLayout.setVisibility(View.GONE);
                remoteControl.disconnect();
            }
        }
    }

    private void fetchVariables(View view){
        remoteLayoutView = view.findViewById(R.id.remoteButtons);
        remoteImageView = view.findViewById(R.id.remoteImage);
        connectionStatusLayout = view.findViewById(R.id.connection_status);
        connectionStatusTextview = view.findViewById(R.id.connection_status_text);
        openSmartDeviceDiscoverySwitch = orchestrator.getActionBarSwitch();
        remoteRawFilePath = orchestrator.getRemoteRawFilePath();
        remoteImageNameOnIntent = orchestrator.getRemoteImageFileName();
        if (remoteImageNameOnIntent == null) {
            // Both names fall back to rc_01 when the host supplies none, so the image load and
            // button parsing always get a name.
            remoteImageNameOnIntent = "rc_01";
        }
        if (remoteRawFilePath == null){
            remoteRawFilePath = "rc_01";
        }
    }
    private void initLayout(View view, RemoteProcessingService remoteProcessor, String remoteRawFilePath){
        // The file's flag decides where the padding goes: false pads only the outer frame and
        // zeroes the button layer and image, while true pads the button layer and the image
        // themselves.
        boolean convertPxToDP = remoteProcessor.fetchConvertToDpBoolean(remoteRawFilePath);
        int paddingDP = (int)Utils.convertPxToDp(context, 30.0F);
        if (convertPxToDP == false){
            remoteLayoutView.setPadding(0,0,0,0);
            remoteImageView.setPadding(0,0,0,0);
            FrameLayout remoteOuterFrameLayout = view.findViewById(R.id.remoteOuterFrameLayout);
            remoteOuterFrameLayout.setPadding(paddingDP,paddingDP,paddingDP,paddingDP);
        } else{
            remoteLayoutView.setPadding(paddingDP,paddingDP,paddingDP,paddingDP);
            remoteImageView.setPadding(paddingDP,paddingDP,paddingDP,paddingDP);
        }
        // Production loads the image from assets with Glide and parses buttons once the bitmap is
        // set. The other path loads a drawable resource and waits for layout, and only that path
        // passes the rectangles to RemoteLayoutView.
        if (Utils.FLAG_PROD) {
            Glide.with(this)
                    .asBitmap()
                    .load("file:///android_asset/remotes/" + remoteImageNameOnIntent + ".webp")
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                            remoteImageView.setImageBitmap(resource);
                            createRemoteButtons(remoteProcessor);
                        }
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // Nothing to do here
                        }
                    });
        } else {
            int drawableID = Utils.getRemoteDrawable(context, remoteImageNameOnIntent);
            remoteImageView.setImageResource(drawableID);
            createRemoteButtonsDEBUG(remoteProcessor);
        }
        // Touches on the button layer reach handleTouchEvent in both paths.
        remoteLayoutView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouchEvent(event);
            }
        });
    }
    private boolean isSmartRemoteTriggerStatusOn(){
        // Besides answering, this records the connection state in remoteMetadataConnected.
        if (remoteControl.isConnected()){
            remoteMetadataConnected = true;
            return true;
        }
        remoteMetadataConnected = false;
        return false;
    }



    private void createRemoteButtonsDEBUG(RemoteProcessingService remoteProcessor){
        /**
         * Get image real height and width
         */
        remoteImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout, so parsing runs once; the older
                // removal method is used below Jelly Bean.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    remoteImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    remoteImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // The size is read after layout, once the image view has its final width and
                // height, and buttons are computed for that size.
                int actualWidth = remoteImageView.getWidth();
                int actualHeight = remoteImageView.getHeight();
                remoteButtons = remoteProcessor.processButtons(remoteRawFilePath, actualWidth, actualHeight);
                fetchRemoteACButtons(remoteProcessor);
                makeCanvasOnLayout(remoteLayoutView, actualWidth, actualHeight);
            }
        });
    }

    private void fetchRemoteACButtons(RemoteProcessingService remoteProcessor){
        if (orchestrator.isAC()) {
            // Only AC remotes load AC entries. initACStatus runs even when the map is empty, and
            // the bar is then hidden.
            remoteACButtons = remoteProcessor.processACButtons(remoteRawFilePath);
            initACStatus();
            if (remoteACButtons.size() == 0) {
                acDetailsBar.setVisibility(View.GONE);
            }
        }
    }

    private void createRemoteButtons(RemoteProcessingService remoteProcessor) {
        // post defers reading the size until the bitmap is set and the current main-thread work
        // has finished.
        remoteImageView.post(new Runnable() {
            @Override
            public void run() {
                int actualWidth = remoteImageView.getWidth();
                int actualHeight = remoteImageView.getHeight();
                remoteButtons = remoteProcessor.processButtons(remoteRawFilePath, actualWidth, actualHeight);
                fetchRemoteACButtons(remoteProcessor);
            }
        });
    }

    private boolean handleTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        // Only a press is handled; moves and releases are still consumed, because the method
        // always returns true.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            for (RemoteButton button : remoteButtons) {
                // Buttons are checked in list order, and the loop stops after the first hit, so
                // where rectangles overlap the earlier button wins.
                if (button.getRect().contains((int)touchX, (int)touchY)){
                    // after 7 and after 10 clicks, show a dialog that tells the user how to deal with a remote that is not working
                    if (buttonClickCounter == MIN_CLICKS_BEFORE_IS_WORKING_DIALOG) {
                        showDialogIsRemoteWorking();
                    } else if (buttonClickCounter == MIN_CLICKS_BEFORE_IS_WORKING_DIALOG_SECOND_TRY) {
                        showDialogIsRemoteWorking();
                    }

                    // A control that connected after setup gets its status bar, switch and
                    // listeners configured now, using the current remote type.
                    if (remoteControl.isConnected() && remoteMetadataConnected == false){
                        RemoteType remoteType = orchestrator.getRemoteType();
                        configConnectionStatus(remoteType);
                        configSmartDeviceConnectionSwitch(remoteType);
                    }
                    // Must run before transmitting, since it may replace this button's IR code,
                    // frequency and pattern with the code for the new AC state.
                    if (orchestrator.isAC() && remoteACButtons.size() > 0){
                        updateAcRemoteButton(button);
                    }
                    // If the main control fails, the infrared sender is tried when one exists; if
                    // both fail, the touch is only logged.
                    if (remoteControl.tryToTransmitButton(button)){
                        handleSuccessTransmit(false);
                        break;
                    } else {
                        if (infraRemote != null && infraRemote.tryToTransmitButton(button)) {
                            handleSuccessTransmit(true);
                            break;
                        } else {
                            Log.i(TAG, "failed to send command");
                            break;
                        }
                    }
                }
            }
        }
        return true;
    }

    private void updateAcRemoteButton(RemoteButton remoteButton){
        String acBtnKey = updateAcStatusAndGetAcButtonKey(remoteButton);
        Log.i("acStatus", acStatus.toString());
        Log.i("acKey", acBtnKey);
        // A key with the _1 suffix is preferred when the file has one; for example, AC_POWER_ON
        // becomes AC_POWER_ON_1 if that entry exists.
        if (remoteACButtons.containsKey(acBtnKey + "_1")) {
            acBtnKey = acBtnKey + "_1";
        }
        // The display and code change only when a matching entry exists; the empty key from a
        // powered-off unit leaves the button with its own code unless the map holds that key.
        if (remoteACButtons.containsKey(acBtnKey)){
            // The bar is dimmed while power is off.
            acDetailsBar.setAlpha(acStatus.isPowerOn() ? 1f : 0.7f);
            // C shows a snowflake, W shows wind, and H or any other mode shows a sun.
            switch (acStatus.getCurrentMode()){
                case "C":
                    acModeIcon.setImageResource(R.drawable.ic_snowflake);
                    break;
                case "W":
                    acModeIcon.setImageResource(R.drawable.ic_wind);
                    break;
                case "H":
                    acModeIcon.setImageResource(R.drawable.ic_sun);
                    break;
                default:
                    acModeIcon.setImageResource(R.drawable.ic_sun);
                    break;
            }
            acCelsiusText.setText(String.valueOf(acStatus.getCurrentDegree()));
            acFanSpeedText.setText(String.valueOf(acStatus.getCurrentFanSpeed()));
            acSwingIcon.setAlpha(acStatus.isSwingOn() ? 1f : 0.5f);
            // The button object is changed in place, so the new code stays on it for later presses
            // until it is replaced again.
            RemoteACButton button = remoteACButtons.get(acBtnKey);
            if (button != null ) {
                remoteButton.setIrCode(Utils.processIrCodeToArray(button.getVal()));
                remoteButton.setFrequency(button.getFreq());
                remoteButton.setPatternType(PatternType.Cycles);
            }
        }
    }

    private String updateAcStatusAndGetAcButtonKey(RemoteButton button){
        String result;
        // Power always toggles the state. While power is off, other buttons change nothing and get
        // an empty key. Swing toggles and returns its own key at once.
        if ("KEYCODE_POWER".equals(button.getKeyCode())){
            acStatus.updatePower();
            result = acStatus.isPowerOn() ? "AC_POWER_ON" : "AC_POWER_OFF";
        } else if(!acStatus.isPowerOn()){
            return "";
        } else {
            if ("AC_SWING".equals(button.getKeyCode())){
                acStatus.updateSwing();
                return acStatus.isSwingOn() ? "swing_on" : "swing_off";
            }
            if ("AC_MODE".equals(button.getKeyCode())){
                acStatus.updateMode();
            }
            if ("AC_DEGREE_DOWN".equals(button.getKeyCode())){
                acStatus.updateDegree(-1);
            }
            if ("AC_DEGREE_UP".equals(button.getKeyCode())){
                acStatus.updateDegree(+1);
            }
            if ("AC_FAN_SPEED".equals(button.getKeyCode())){
                acStatus.updateFan();
            }
            // Other buttons update their part of the status first; the key built with true is used
            // if the map has it, otherwise the key built with false.
            result = acStatus.buildACButtonKey(true);
            if (!remoteACButtons.containsKey(result)){
                result = acStatus.buildACButtonKey(false);
            }
        }

        return result;
    }

    private void handleSuccessTransmit(boolean infraredTransmit) {
        Log.i(TAG, "succeeded to send command");
        // Vibrate, to tell the user it worked
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        Utils.vibrate(v, sharedpref);
        // The counter rises only on success, so failed sends never bring the dialogs or the rate
        // prompt closer.
        buttonClickCounter++;

        // Uses the current remote type. For IR, the control is cast to InfraredRemote and a
        // defined transmitter is required; infrared fallbacks check the fallback sender's
        // transmitter; other successful sends always count toward the prompt.
        if (RemoteType.IR.equals(orchestrator.getRemoteType())) {
            if (!TransmitterType.Undefined.equals(((InfraredRemote)remoteControl).getTransmitterType())) {
                RateAppService.showRateDialogIfNeeded(context, buttonClickCounter, CLICKS_BEFORE_RATE_DIALOG);
            }
        } else if (infraredTransmit){
                if (!TransmitterType.Undefined.equals(infraRemote.getTransmitterType())) {
                    RateAppService.showRateDialogIfNeeded(context, buttonClickCounter, CLICKS_BEFORE_RATE_DIALOG);
                }
        } else {
                RateAppService.showRateDialogIfNeeded(context, buttonClickCounter, CLICKS_BEFORE_RATE_DIALOG);
        }


    }



    private void makeCanvasOnLayout(RemoteLayoutView remoteLayoutView, int actualWidth, int actualHeight){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Activity activity = getActivity();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        ArrayList<Rect> rect = new ArrayList<Rect>();
        // Collects each button's rectangle in list order and passes them, with the image size, to
        // the drawing layer.
        for (RemoteButton btn : remoteButtons) {
            rect.add(btn.getRect());
        }
        remoteLayoutView.init(actualWidth, actualHeight, rect);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (remoteControl != null) {
            remoteControl.start();
        }
        // infraRemote is null for IR remotes, so only existing senders are started.
        if (infraRemote != null) {
            infraRemote.start();
        }
        // Each resume syncs the switch with the connection, but only while the switch is not
        // hidden.
        if (openSmartDeviceDiscoverySwitch != null && openSmartDeviceDiscoverySwitch.getVisibility() != View.GONE) {
            openSmartDeviceDiscoverySwitch.setChecked(isSmartRemoteTriggerStatusOn());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both senders, matching the start calls in onResume.
        if (remoteControl != null) {
            remoteControl.stop();
        }
        if (infraRemote != null) {
            infraRemote.stop();
        }
    }

    // The host activity must implement Orchestrator
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // On a failed cast, the exception is rethrown naming the host and context is left
            // unset; onCreateView depends on both fields set here.
            orchestrator = (Orchestrator) context;
            this.context = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Orchestrator");
        }
    }
}
