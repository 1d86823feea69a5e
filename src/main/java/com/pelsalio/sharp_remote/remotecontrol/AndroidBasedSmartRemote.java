/*
 * Implements remote control of a TV through the Android TV remote library's Device: a device
 * chosen on the connect screen is wrapped in a Device, pairing codes from the pairing screen are
 * passed to it, and buttons are sent as key presses or, for one key, as an intent. Connection
 * callbacks in the inner listener drive screen navigation, analytics events, a failure toast and
 * an error dialog. connect does not connect this object; it builds a fresh instance, registers it
 * with the Orchestrator and selects the device on it, so that instance receives the later
 * callbacks. The device field is the shared state: it is set on selection, on a successful
 * connection and on automatic reconnection, and cleared by disconnect.
 */
package com.pelsalio.sharp_remote.remotecontrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.RemoteRefreshCallback;
import com.pelsalio.sharp_remote.common.ButtonKeyCode;
import com.pelsalio.sharp_remote.common.EventsHelper;
import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.common.Utils;
import com.pelsalio.sharp_remote.model.CustomizedWifiDeviceInfo;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.ui.connect.ConnectFragment;
import com.pelsalio.sharp_remote.ui.connect.CustomizedPairingFragment;
import com.google.android.tv.support.remote.core.Device;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

public class AndroidBasedSmartRemote implements IRemoteControl {

    private static final String TAG = "DEFAULT_SMART";

    /**
     * Current connection, null until a device is selected; isConnected and every send depend on
     * it.
     */
    private Device device;
    private Context context;
    private CustomizedPairingFragment.Listener pairingListener;
    private ConnectFragment.Listener customizedDeviceListListener;
    private Orchestrator orchestrator;
    private FirebaseAnalytics firebaseAnalytics;
    private RemoteRefreshCallback remoteRefreshCallback;
    /**
     * Kept so that onDisconnected can build a new Device for the same TV after the link drops.
     */
    private DeviceInfo mDeviceInfo;


    /**
     * One listener shared by every Device this instance creates, so its lostConnection and
     * hasSignal flags carry over across reconnections.
     */
    private DeviceListener deviceListener = new DeviceListener();

    /**
     * Set true only in onConnected and cleared in disconnect; onDisconnected reconnects only while
     * it is true, so an explicit disconnect is not undone.
     */
    private boolean deviceConnected = false;

    /**
     * Only changed by updateConnectionRetries and resetConnectionRetries; nothing else in this
     * class reads it.
     */
    private int connectionRetries = 0;
    private ICallback onConnectionFinishCallback;

    public void setRemoteRefreshCallback(RemoteRefreshCallback remoteRefreshCallback) {
        this.remoteRefreshCallback = remoteRefreshCallback;
    }

    public ConnectFragment.Listener getCustomizedDeviceListListener(){
        return this.customizedDeviceListListener;
    }

    /**
     * Leaves context, orchestrator and both listeners null, so getPairingListener returns null
     * here; connect fills orchestrator from its own argument.
     */
    public AndroidBasedSmartRemote() {
    }

    /**
     * The context must be an Orchestrator, or the cast throws ClassCastException;
     * getConnectionErrorDialog also casts it to FragmentActivity.
     */
    public AndroidBasedSmartRemote(Context context) {
        this.context = context;

        orchestrator = (Orchestrator) context;
        firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();

        customizedDeviceListListener = new ConnectFragment.Listener() {
            @Override
            public void onDevicesUpdated() {
                Log.i(TAG, " onDevicesUpdated ");
            }

            @Override
            public void onDeviceSelected(DeviceInfo deviceInfo) {
                Log.i(TAG, " onDeviceSelected " + deviceInfo);
                // Device.from starts the connection and reports to deviceListener through a
                // Handler created on the calling thread, which therefore needs a Looper.
                device = Device.from(context, deviceInfo, deviceListener, new Handler());
                mDeviceInfo = deviceInfo;
            }

            @Override
            public void onNoDevices() {
                Log.i(TAG, " onNoDevices ");
            }

            @Override
            public void onNoConnectivity() {
                Log.i(TAG, " onNoConnectivity ");
            }
        };

        pairingListener = new CustomizedPairingFragment.Listener() {
            @Override
            public void onPairingCompleted(String pairingCode) {
                Log.i(TAG, " onPairingCompleted");
                if (device != null) {
                    try {
                        // Any exception from setPairingSecret is discarded, so this method never
                        // reports a failure to its caller.
                        device.setPairingSecret(pairingCode);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            @Override
            public void onPairingCancelled() {
                Log.i(TAG, " onPairingCancelled ");
                if (device != null) {
                    device.cancelPairing();
                }
            }
        };
    }

    @Override
    public CustomizedPairingFragment.Listener getPairingListener() {
        return pairingListener;
    }

    @Override
    public void connect(String ip, Context context, ICallback onConnectionFinishCallback) {
        if(this.orchestrator == null){
            this.orchestrator = (Orchestrator) context;
        }

        orchestrator.setRemoteType(RemoteType.DEFAULT.getValue());

        CustomizedWifiDeviceInfo customizedDeviceInfo = new CustomizedWifiDeviceInfo(ip, this.getDeviceName());

        // The new instance gets the callback and is registered as the remote control before the
        // device is selected, so its listener has both in place when connection events arrive.
        AndroidBasedSmartRemote androidBasedSmartRemote = new AndroidBasedSmartRemote(context);
        androidBasedSmartRemote.setConnectionCallback(onConnectionFinishCallback);
        this.orchestrator.setRemoteControl(androidBasedSmartRemote);

        androidBasedSmartRemote.getCustomizedDeviceListListener().onDeviceSelected(customizedDeviceInfo);
    }

    /**
     * Nothing to set up here; the constructor and connect create the listeners and the Device.
     */
    @Override
    public void init(Context context) {

    }

    @Override
    public void setDeviceName(String deviceName) {

    }

    @Override
    public void start() {
        
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean tryToTransmitButton(RemoteButton button) {
        if (!isConnected()) {
            return false;
        }

        String keyCode = button.getKeyCode();
        // Fetched again here because this field can be null, for example after the no-argument
        // constructor; orchestrator must be set by then.
        if(firebaseAnalytics == null){
            firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
        }

        if (ButtonKeyCode.NETFLIX.getValue().equals(keyCode)) {
            Intent intent = Utils.createExternalIntent("nflx://www.netflix.com/");
            if (intent != null) {
                EventsHelper.saveLogEvent(firebaseAnalytics, new Bundle(), "launch_default_event", "success launching app", "true");
                Log.i(TAG, " sending intent");
                device.sendIntent(intent);
                return true;
            }
        } else {
            int key = Utils.fetchKeyCode(keyCode);
            Log.i(TAG, "sending key num: " + key + " which was: " + button.getKeyCode());
            if (key != KeyEvent.KEYCODE_UNKNOWN) {
                EventsHelper.saveLogEvent(firebaseAnalytics, new Bundle(), "send_default_event", "success sending key", "true");
                Log.i(TAG, " sending: " + key);
                // A down event followed by an up event makes one complete key press on the TV.
                device.sendKeyEvent(key, KeyEvent.ACTION_DOWN);
                device.sendKeyEvent(key, KeyEvent.ACTION_UP);
                return true;
            } else {
                EventsHelper.saveLogEvent(firebaseAnalytics, new Bundle(), "send_default_event", "wrong key code", "false");
            }
        }
        EventsHelper.saveLogEvent(firebaseAnalytics, new Bundle(), "send_default_event", "failed sending key", "false");
        return false;
    }

    @Override
    public boolean isConnected() {
        return device != null && device.isConnected();
    }

    @Override
    public void disconnect() {
        // Cleared before disconnecting so that onDisconnected, whenever it arrives, does not start
        // a reconnection.
        deviceConnected = false;
        if (device != null) {
            device.disconnect();
        }
        device = null;
    }

    @Override
    public String getDeviceName() {
        // Stays "" when there is no device, no device info or no name.
        String name = "";
        if (device != null) {
            DeviceInfo deviceInfo = device.getDeviceInfo();
            if (deviceInfo != null) {
                CharSequence charSequence = deviceInfo.getName();
                if (charSequence != null) {
                    name = charSequence.toString();
                }
            }
        }
        return name;
    }

    @Override
    public String getDeviceIp() {
        if (device != null) {
            DeviceInfo deviceInfo = device.getDeviceInfo();
            if (deviceInfo != null) {
                // The address is taken from the device info's URI by Utils.getIpFromUri.
                return Utils.getIpFromUri(deviceInfo.getUri());
            }
        }

        return "";
    }

    @Override
    public int getConnectionRetries() {
        return connectionRetries;
    }

    @Override
    public void updateConnectionRetries() {
        connectionRetries++;
    }

    @Override
    public void resetConnectionRetries() {
        connectionRetries = 0;
    }


    /**
     * In this class only the callback's onFailure is used, from onConnectFailed.
     */
    public void setConnectionCallback(ICallback onConnectionFinishCallback) {
        this.onConnectionFinishCallback = onConnectionFinishCallback;
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch; the guide text and the read
     * button both open the instructions screen and close it, while cancel only closes it.
     */
    private AlertDialog getConnectionErrorDialog() {
        FragmentActivity activity = (FragmentActivity) this.context;

        final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_connection_atv_guide, null);

        Button readGuide = view.findViewById(R.id.read_atv_guide);
        Button cancel = view.findViewById(R.id.cancel_atv_dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog atvConnectionDialog = builder.create();

        TextView openGuide = view.findViewById(R.id.connect_device_from_dialog_text);

        openGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orchestrator.getNavigation().navigate(R.id.nav_atv_instructions);
                atvConnectionDialog.cancel();
            }
        });

        readGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orchestrator.getNavigation().navigate(R.id.nav_atv_instructions);
                atvConnectionDialog.cancel();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                atvConnectionDialog.cancel();
            }
        });

        builder.setCancelable(false);
        builder.setView(view);

        return atvConnectionDialog;
    }

    /**
     * Receives the Device's connection events; onConnecting, onConnected, onConnectFailed,
     * onDisconnected and onPairingRequired act on them, and the rest only log.
     */
    class DeviceListener extends Device.Listener {

        /**
         * Set when onDisconnected starts an automatic reconnection, so the next onConnected skips
         * analytics and navigation.
         */
        private boolean lostConnection;
        /**
         * Set true by onConnected, onConnectFailed, onDisconnected and onPairingRequired; the
         * watchdog posted in onConnecting reads it.
         */
        private boolean hasSignal = false;

        @Override
        public void onConnecting(Device d) {

            hasSignal = false;
            Log.i(TAG, "onConnecting");
            Handler handler = new Handler();

            // A watchdog fires after 2_000 ms. If none of those callbacks has come by then, it
            // shows the error dialog on the three connect screens and treats the attempt as
            // failed. For example, onPairingRequired at 1,500 ms sets hasSignal, so nothing
            // happens at 2,000 ms. An IllegalArgumentException on this path is discarded.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!hasSignal) {
                        try {
                            NavDestination currentNavDest = orchestrator.getNavigation().getCurrentDestination();
                            if (currentNavDest != null) {
                                int navDestId = currentNavDest.getId();
                                if (navDestId == R.id.nav_connect_from_nav_remote ||
                                        navDestId == R.id.nav_connect_from_nav_touchpad ||
                                        navDestId == R.id.nav_connect) {
                                    getConnectionErrorDialog().show();
                                }
                            }

                            onConnectFailed(d);
                        } catch (IllegalArgumentException e) {
                            // ignore
                        }
                    }
                }
            }, 2_000);
        }

        @Override
        public void onConnected(Device d) {
            hasSignal = true;
            Log.i(TAG, "onConnected");

            // The connected Device replaces the field, and this instance is registered again,
            // which also covers connections made by a reconnect.
            device = d;
            deviceConnected = true;
            orchestrator.setRemoteControl(AndroidBasedSmartRemote.this);

            // this set to prevent registration of 'onConnected' during reconnections/validity refreshes
            if (lostConnection) {
                // A reconnection returns here, leaving the user on the current screen without a
                // success callback or analytics event.
                lostConnection = false;
                return;
            }

            FirebaseAnalytics firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();

            // When a refresh callback is set, a "refreshed connecting" event is logged and
            // onSuccess runs; the "succeed connecting" event below is logged as well.
            if(remoteRefreshCallback != null) {
                if(firebaseAnalytics != null) {
                    EventsHelper.saveLogEvent(firebaseAnalytics, new Bundle(), "default_connect_event", "refreshed connecting", "true");
                }
                remoteRefreshCallback.onSuccess();
            }

            if(firebaseAnalytics != null) {
                EventsHelper.saveLogEvent(firebaseAnalytics, new Bundle(), "default_connect_event", "succeed connecting", "true");
            }

            NavController navigation = orchestrator.getNavigation();
            NavDestination navDestination = navigation.getCurrentDestination();
            if (navDestination != null) {
                int currentDestinationId = navDestination.getId();
                try {
                    // Pairing leads to the remote and connect-from-remote back to the remote,
                    // connect-from-touchpad goes to the touchpad, the remote screen stays put, and
                    // any other screen goes to choose remote. If the action is not valid from the
                    // current destination, navigate throws IllegalArgumentException and the catch
                    // opens the remote screen directly.
                    if (currentDestinationId == R.id.nav_pairing) {
                        navigation.navigate(R.id.action_nav_pairing_to_nav_remote);
                    } else if (currentDestinationId == R.id.nav_connect_from_nav_remote) {
                        navigation.navigate(R.id.action_nav_connect_to_nav_remote);
                    } else if (currentDestinationId == R.id.nav_connect_from_nav_touchpad) {
                        navigation.navigate(R.id.action_nav_connect_to_nav_touchpad);
                    } else if (currentDestinationId == R.id.nav_remote) {
                        // nothing
                    } else {
                        navigation.navigate(R.id.action_nav_connect_to_choose_remote);
                    }
                } catch (IllegalArgumentException e) {
                    navigation.navigate(R.id.nav_remote);
                }
            }
        }

        @Override
        public void onConnectFailed(Device d) {
            // Marks a signal so the watchdog does not report this attempt a second time; the
            // watchdog itself calls this method after setting nothing, which also marks it.
            hasSignal = true;
            Log.i(TAG, "onConnectFailed " + d);
            FirebaseAnalytics firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
            if(firebaseAnalytics != null) {
                EventsHelper.saveLogEvent(firebaseAnalytics, new Bundle(), "default_connect_event", "failed connecting", "false");
            }

            // A long toast is shown on every call, whether the failure came from the library or
            // from the watchdog.
            Toast.makeText(context, "Failed to connect to the selected device.\nPlease try again.",
                    Toast.LENGTH_LONG).show();

            if (onConnectionFinishCallback != null) {
                onConnectionFinishCallback.onFailure();
            }
        }

        @Override
        public void onDisconnected(Device d) {
            hasSignal = true;
            Log.i(TAG, "onDisconnected");
            // Reconnects only after a successful connection that was not ended by disconnect; the
            // new Device keeps the same info and listener, and lostConnection makes its
            // onConnected quiet.
            if (d != null && mDeviceInfo != null && deviceConnected) {
                lostConnection = true;
                device = Device.from(context, mDeviceInfo, deviceListener, new Handler());
            }
        }

        @Override
        public void onPairingRequired(Device d) {
            hasSignal = true;
            Log.i(TAG, "onPairingRequired");
            // Opens the pairing screen, whose listener then hands the entered code to the device
            // through pairingListener.
            orchestrator.getNavigation().navigate(R.id.nav_pairing);
        }

        @Override
        public void onShowIme(Device d, EditorInfo editorInfo, boolean restarting, ExtractedText extractedText) {
            // These callbacks only log and leave hasSignal alone, so for instance onException
            // within 2 seconds of onConnecting does not stop the watchdog.
            Log.i(TAG, "onShowIme");
        }

        @Override
        public void onHideIme(Device d) {
            Log.i(TAG, "onHideIme");
        }

        @Override
        public void onCompletionInfo(Device d, CompletionInfo[] completions) {
            Log.i(TAG, "onCompletionInfo");
        }

        @Override
        public void onStartVoice(Device d) {
            Log.i(TAG, "onStartVoice");
        }

        @Override
        public void onVoiceSoundLevel(Device d, int i) {
            Log.i(TAG, "onVoiceSoundLevel");
        }

        @Override
        public void onStopVoice(Device d) {
            Log.i(TAG, "onStopVoice");
        }

        @Override
        public void onConfigureSuccess(Device d) {
            Log.i(TAG, "onConfigureSuccess");
        }

        @Override
        public void onConfigureFailure(Device d, int i) {
            Log.i(TAG, "onConfigureFailure");
        }

        @Override
        public void onException(Device d, Exception e) {
            Log.i(TAG, "onException " + e);
        }

        @Override
        public void onDeveloperStatus(Device d, boolean enabled) {
            Log.i(TAG, "onDeveloperStatus");
        }

        @Override
        public void onBugReportStatus(Device d, int code) {
            Log.i(TAG, "onBugReportStatus");
        }

        @Override
        public void onAsset(Device d, String name, Map<String, String> parameters, byte[] value) {
            Log.i(TAG, "onAsset");
        }
    }
}
