/*
 * Runs a short survey dialog asking whether the remote works, by showing one of five overlays from
 * a single inflated layout and swapping them on button clicks. onCreateDialog reads the shared
 * "remotesAppSettings" preferences and the remote type and control from the Orchestrator, then
 * binds the views and wires every button. The first overlay depends on whether flag 01 is already
 * stored. "Yes" answers lead to the exit overlay with its rate and close actions. "No" answers
 * lead either to an advice screen or to an exit message built from string resources. Closing
 * actions record flag 01, and flag 02 as well from the exit overlay, through Utils.
 */
package com.pelsalio.sharp_remote.ui.remote;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelsalio.irsupport.transmit.TransmitterType;
import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.common.Utils;
import com.pelsalio.sharp_remote.remotecontrol.IRemoteControl;
import com.pelsalio.sharp_remote.remotecontrol.InfraredRemote;
import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

public class DialogIsRemoteWorking extends DialogFragment {
    /**
     * True for any remote type other than IR, including a null type, because
     * RemoteType.IR.equals(null) is false.
     */
    private boolean isSmartDevice = false;
    private Orchestrator orchestrator;
    private LinearLayout remoteNotWorkingOverlay01;
    private LinearLayout remoteNotWorkingOverlay02;
    private LinearLayout remoteNotWorkingOverlay03;
    private LinearLayout smartRemoteNotWorkingOverlay;
    private LinearLayout exitLayoutOverlay;

    private TextView trySmartDeviceText;
    private TextView exitMessageText;

    private Button yesRemoteWork;
    private Button noRemoteWork;
    private Button rateUsRemoteWork;
    private Button closeRemoteWork;
    private Button okSecondScreen;
    private Button okSmartDevice;
    private Button yesRemoteWork02;
    private Button noRemoteWork02;

    private ImageView starsImage;

    /**
     * Both fields are set before any click handler runs: sharedPref in onCreateDialog and context
     * in onAttach.
     */
    private SharedPreferences sharedPref;
    private Context context;

    private IRemoteControl remoteControl;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires an attached activity; requireNonNull throws NullPointerException otherwise, and
        // orchestrator must already be set by onAttach.
        sharedPref = Objects.requireNonNull(getActivity()).getSharedPreferences(
                "remotesAppSettings", Context.MODE_PRIVATE);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_is_remote_working, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();

        RemoteType remoteType = orchestrator.getRemoteType();

        if (!RemoteType.IR.equals(remoteType)){
            isSmartDevice = true;
        }

        // The control is only queried for isConnected when isSmartDevice is true, because the &&
        // checks short-circuit, so IR remotes never touch it.
        remoteControl = orchestrator.getRemoteControl();

        fetchLayoutsFromView(view);

        configUI();

        return alertDialog;
    }

    /**
     * Hides every overlay first so exactly one entry screen is visible: overlay03 if flag 01 was
     * stored by an earlier run, otherwise overlay01.
     */
    private void configUI(){
        remoteNotWorkingOverlay01.setVisibility(View.GONE);
        remoteNotWorkingOverlay03.setVisibility(View.GONE);
        exitLayoutOverlay.setVisibility(View.GONE);
        remoteNotWorkingOverlay02.setVisibility(View.GONE);
        smartRemoteNotWorkingOverlay.setVisibility(View.GONE);

        if(Utils.getIsShowedRemoteNotWorkingDialog01(sharedPref)){
            remoteNotWorkingOverlay03.setVisibility(View.VISIBLE);
        }else{
            remoteNotWorkingOverlay01.setVisibility(View.VISIBLE);
        }

        // The hint text lives inside the layout and is toggled once here, regardless of which
        // overlay is shown later.
        if(isSmartDevice){
            trySmartDeviceText.setVisibility(View.VISIBLE);
        }else{
            trySmartDeviceText.setVisibility(View.GONE);
        }

        configFirstScreenButtons();
        configRemoteWorksScreenButtons();
        configSecondScreenButtons();
        configSmartDeviceNotWorkingScreenButtons();
        configIsItWorkingNowScreenButtons();
    }

    /**
     * Overlay03 is the repeat-visit question. "Yes" reveals the exit overlay with the text left as
     * the layout defines it. "No" replaces that text with a composed message first.
     */
    private void configIsItWorkingNowScreenButtons(){
        yesRemoteWork02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remoteNotWorkingOverlay03.setVisibility(View.GONE);
                exitLayoutOverlay.setVisibility(View.VISIBLE);
            }
        });
        noRemoteWork02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remoteNotWorkingOverlay03.setVisibility(View.GONE);
                // A fresh InfraredRemote is initialised with the attached context only to read
                // which transmitter type the device has.
                InfraredRemote remote = new InfraredRemote();
                remote.init(context);
                String exitMessage = "";
                // Message parts by case. A connected smart device gets string 1. Otherwise string
                // 2+3 is used when the transmitter type is Undefined, else 4+5, plus 6 for a smart
                // device that is not connected. For example, a disconnected smart device with a
                // defined transmitter gets 4, 5, 6, 7, 8, 9.
                if(isSmartDevice && remoteControl.isConnected()){
                    exitMessage = getResources().getString(R.string.exitMessageString_1);
                }else{
                    if(TransmitterType.Undefined.equals(remote.getTransmitterType())){
                        exitMessage = getResources().getString(R.string.exitMessageString_2) +
                                getResources().getString(R.string.exitMessageString_3);
                    }else{
                        exitMessage = getResources().getString(R.string.exitMessageString_4) +
                                getResources().getString(R.string.exitMessageString_5);
                    }
                    if(isSmartDevice){
                        exitMessage = exitMessage + getResources().getString(R.string.exitMessageString_6);
                    }
                }
                // Strings 7, 8 and 9 are appended in every case, after whichever opening was
                // chosen.
                exitMessage = exitMessage + getResources().getString(R.string.exitMessageString_7);
                exitMessage = exitMessage + getResources().getString(R.string.exitMessageString_8);
                exitMessage = exitMessage + getResources().getString(R.string.exitMessageString_9);

                exitMessageText.setText(exitMessage);
                exitLayoutOverlay.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The smart-device advice overlay only records flag 01, so the next run starts on overlay03,
     * and then closes.
     */
    private void configSmartDeviceNotWorkingScreenButtons(){
        okSmartDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.updateIsShowedRemoteNotWorkingDialog01(sharedPref);
                dismiss();
            }
        });
    }
    /**
     * Same as the smart-device screen: the IR advice overlay stores flag 01 only before
     * dismissing.
     */
    private void configSecondScreenButtons(){
        okSecondScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.updateIsShowedRemoteNotWorkingDialog01(sharedPref);
                dismiss();
            }
        });
    }
    /**
     * Close, rate and the stars image all set flags 01 and 02 before dismissing. The two rate
     * paths then also open the store page.
     */
    private void configRemoteWorksScreenButtons(){
        closeRemoteWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.updateIsShowedRemoteNotWorkingDialog01(sharedPref);
                Utils.updateIsShowedRemoteNotWorkingDialog02(sharedPref);
                DialogIsRemoteWorking.this.dismiss();
            }
        });
        rateUsRemoteWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.updateIsShowedRemoteNotWorkingDialog01(sharedPref);
                Utils.updateIsShowedRemoteNotWorkingDialog02(sharedPref);
                DialogIsRemoteWorking.this.dismiss();
                // The clicked view is passed on so a Snackbar can be anchored to it if no activity
                // is available.
                startRateUsIntent(view);
            }
        });
        starsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.updateIsShowedRemoteNotWorkingDialog01(sharedPref);
                Utils.updateIsShowedRemoteNotWorkingDialog02(sharedPref);
                DialogIsRemoteWorking.this.dismiss();
                startRateUsIntent(view);
            }
        });
    }

    /**
     * Tries the market URI for this package first. When no activity can handle it, the exception
     * leads to the web store page for the same package id.
     */
    private void startRateUsIntent(View view) {
        FragmentActivity activity = getActivity();
        // Without an activity there is nothing to start an intent from, so only a long Snackbar
        // with a no-op action is shown.
        if(activity == null){
            Snackbar.make(view, getResources().getString(R.string.something_went_wrong), Snackbar.LENGTH_LONG)
                    .setAction("No action", null).show();
        }else {
            final String marketUri = "market://details?id=" + activity.getPackageName();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
            } catch (ActivityNotFoundException anfe) {
                // No store app installed: open the store page in a browser instead
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
        }
    }

    private void configFirstScreenButtons(){
        yesRemoteWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remoteNotWorkingOverlay01.setVisibility(View.GONE);
                exitLayoutOverlay.setVisibility(View.VISIBLE);
            }
        });
        noRemoteWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remoteNotWorkingOverlay01.setVisibility(View.GONE);
                // A smart device that is still connected gets the smart advice overlay. IR remotes
                // and disconnected smart devices get overlay02.
                if(isSmartDevice && remoteControl.isConnected()) {
                    smartRemoteNotWorkingOverlay.setVisibility(View.VISIBLE);
                }else{
                    remoteNotWorkingOverlay02.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Must run before configUI, which dereferences every field set here; a missing id in
     * dialog_is_remote_working would give null and fail on first use.
     */
    private void fetchLayoutsFromView(View v){
        remoteNotWorkingOverlay01 = v.findViewById(R.id.remote_not_working_overlay_01);
        exitLayoutOverlay = v.findViewById(R.id.exit_message_layout_overlay);
        remoteNotWorkingOverlay02 = v.findViewById(R.id.remote_not_working_overlay_02);
        smartRemoteNotWorkingOverlay = v.findViewById(R.id.smart_remote_not_working_overlay);
        remoteNotWorkingOverlay03 = v.findViewById(R.id.remote_not_working_overlay_03);

        trySmartDeviceText = v.findViewById(R.id.try_smart_device_text);
        exitMessageText = v.findViewById(R.id.exit_message_text);

        starsImage = v.findViewById(R.id.stars_image);

        yesRemoteWork = v.findViewById(R.id.yes_remote_work);
        noRemoteWork = v.findViewById(R.id.no_remote_work);
        rateUsRemoteWork = v.findViewById(R.id.rate_us_remote_work);
        closeRemoteWork = v.findViewById(R.id.close_remote_work);
        okSecondScreen = v.findViewById(R.id.ok_second_screen);
        okSmartDevice = v.findViewById(R.id.ok_smart_device);
        yesRemoteWork02 = v.findViewById(R.id.yes_remote_work02);
        noRemoteWork02 = v.findViewById(R.id.no_remote_work02);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Keeps the context for InfraredRemote.init and rethrows a failed cast with a message
        // naming the host.
        try {
            orchestrator = (Orchestrator) context;
            this.context = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Orchestrator");
        }
    }
}
