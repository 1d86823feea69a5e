/*
 * Asks whether to go to the device search screen, with a checkbox whose state is written to the
 * shared "remotesAppSettings" preferences each time it changes. "Yes" dismisses the dialog and
 * navigates through the host's Orchestrator; "No" only dismisses. onAttach must have set the
 * Orchestrator before a button is clicked.
 */
package com.pelsalio.sharp_remote.ui.remote;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;

import java.util.Objects;

public class RedirectDialogToSearchDevice extends DialogFragment {

    private Orchestrator orchestrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences sharedPref = Objects.requireNonNull(getActivity()).getSharedPreferences(
                "remotesAppSettings", Context.MODE_PRIVATE);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_redirect_discover_devices, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();

        CheckBox checkBox = view.findViewById(R.id.checkBox);
        Button redirectYesButton = view.findViewById(R.id.redirect_yes);
        Button redirectNoButton = view.findViewById(R.id.redirect_no);

        // Each toggle is saved at once with apply(), under the key "DONT_SHOW_DIALOG_CHECKBOX", so
        // the last state stays even if the dialog is closed another way.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                sharedPref.edit().putBoolean("DONT_SHOW_DIALOG_CHECKBOX",isChecked).apply();
            }
        });

        redirectYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before navigating; the orchestrator reference is held in
                // the field, so navigation still works afterwards.
                RedirectDialogToSearchDevice.this.dismiss();
                    // The action exists on the remote and touchpad screens; elsewhere go to the destination directly
                    try {
                        orchestrator.getNavigation().navigate(R.id.action_nav_remote_to_nav_connect);
                    } catch (Exception e) {
                        orchestrator.getNavigation().navigate(R.id.nav_connect);
                    }
            }
        });

        redirectNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RedirectDialogToSearchDevice.this.dismiss();
            }
        });

        return alertDialog;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Rethrows a failed cast with a message naming the host, so a host without
            // Orchestrator fails at attach time and not on a click.
            orchestrator = (Orchestrator) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Orchestrator");
        }
    }
}
