/*
 * Handles the PIN screen for two pairing paths, chosen by the navigation destination that is
 * currently showing. On the ConnectSDK destination, the PIN or the cancellation goes to the static
 * pairing remote held by ConnectSDKRemote. Otherwise it goes to the pairing listener of the
 * Orchestrator's current remote control, and only when both exist. Only cancel navigates back; OK
 * leaves the screen open.
 */
package com.pelsalio.sharp_remote.ui.connect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavDestination;

import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.remotecontrol.ConnectSDKRemote;
import com.pelsalio.sharp_remote.remotecontrol.IRemoteControl;

/**
 * The PIN screen of nav_pairing and nav_pairing_connect_sdk. OK hands a non-empty PIN to the
 * current remote's pairing listener, or on nav_pairing_connect_sdk to the ConnectSDKRemote whose TV
 * asked; cancel tells that remote and goes back.
 */
public class CustomizedPairingFragment extends Fragment {

    /**
     * Takes the PIN that the user typed, or the cancellation.
     */
    public interface Listener {
        /**
         * Receives a trimmed PIN that is never empty.
         */
        void onPairingCompleted(String pin);

        void onPairingCancelled();
    }

    private Orchestrator orchestrator;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pairing, container, false);
        final EditText pinText = root.findViewById(R.id.pairing_pin);
        Button okButton = root.findViewById(R.id.pairing_ok);
        Button cancelButton = root.findViewById(R.id.pairing_cancel);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pin = pinText.getText().toString().trim();
                // An empty or all-space entry is ignored, so neither path ever receives an empty
                // PIN.
                if (pin.isEmpty()) {
                    return;
                }
                IRemoteControl remoteControl = orchestrator.getRemoteControl();
                // The destination is checked first, so on the ConnectSDK screen the Orchestrator's
                // remote is not consulted even when it has a listener.
                if (isConnectSDKPairing()) {
                    ConnectSDKRemote.getPairingRemote().pair(pin);
                } else if (remoteControl != null && remoteControl.getPairingListener() != null) {
                    // The listener is fetched again here rather than reused from the check above,
                    // so a listener replaced between the two calls is the one that receives the
                    // PIN.
                    remoteControl.getPairingListener().onPairingCompleted(pin);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IRemoteControl remoteControl = orchestrator.getRemoteControl();
                if (isConnectSDKPairing()) {
                    ConnectSDKRemote.getPairingRemote().cancelPairing();
                } else if (remoteControl != null && remoteControl.getPairingListener() != null) {
                    remoteControl.getPairingListener().onPairingCancelled();
                }
                // Back is popped whether or not any remote was told, so cancel always leaves the
                // screen.
                orchestrator.getNavigation().popBackStack();
            }
        });
        return root;
    }

    /**
     * True only when the current destination is nav_pairing_connect_sdk. A null destination counts
     * as the other path.
     */
    private boolean isConnectSDKPairing() {
        NavDestination destination = orchestrator.getNavigation().getCurrentDestination();
        return destination != null && destination.getId() == R.id.nav_pairing_connect_sdk;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        orchestrator = (Orchestrator) context;
    }
}
