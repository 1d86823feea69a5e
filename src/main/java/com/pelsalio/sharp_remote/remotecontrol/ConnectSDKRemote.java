/*
 * Controls a TV through the Connect SDK by holding a ConnectableDevice, reacting to its listener
 * callbacks and turning app remote buttons into SDK capability calls. The device is either passed
 * to the constructor or found by IP in connect(); in both cases one inner listener is attached
 * before the device connects, and the result arrives later through that listener, not as a return
 * value. A pairing request either shows a confirm dialog or records this object in a static field
 * and opens the PIN screen, where pair() sends the PIN. When the device is ready, the capability
 * fields are loaded, devices without mouse control are rejected, and this object is registered
 * with the Orchestrator, which then handles screen navigation. Failures, drops and disconnect()
 * detach the listener and clear the device field; tryToTransmitButton sends nothing until the
 * capability fields have been filled.
 */
package com.pelsalio.sharp_remote.remotecontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.ICallbackGetConnectable;
import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.RemoteRefreshCallback;
import com.pelsalio.sharp_remote.common.ButtonKeyCode;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.service.ConnectSDKDeviceByIp;
import com.pelsalio.sharp_remote.ui.connect.CustomizedPairingFragment;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PlaylistControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.ToastControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.List;

/**
 * Capability fields stay null until onDeviceReady runs, and a button whose capability is null is
 * dropped without any error.
 */
public class ConnectSDKRemote implements IRemoteControl {

    private static final String TAG = "ConnectSDKRemote";
    /**
     * Obtained by casting the Context, so any context passed to the constructor or to connect()
     * must be an Orchestrator, or a ClassCastException is thrown.
     */
    private Orchestrator orchestrator;
    private Context context;
    /**
     * The capability fields are set only in initCapabilities and are never cleared by a failure or
     * disconnect, so they can still point at a previous device's capabilities.
     */
    private MouseControl mouseControl;
    private ExternalInputControl externalInputControl;
    private PowerControl powerControl;
    private KeyControl keyControl;
    private WebAppLauncher webAppLauncher;
    private TVControl tvControl;
    private MediaControl mediaControl;
    private MediaPlayer mediaPlayer;
    private VolumeControl volumeControl;
    private Launcher launcher;
    private TextInputControl textInputControl;
    /**
     * Null whenever there is no usable connection: a connection failure, a drop, disconnect() and
     * a rejected device without mouse control all set it to null.
     */
    private ConnectableDevice device;
    private PlaylistControl playlistControl;
    private ToastControl toastControl;
    private RemoteRefreshCallback remoteRefreshCallback;
    /**
     * Only its onFailure is called in this class, and only when the ready device lacks mouse
     * control.
     */
    private ICallback globalOnConnectionFinishCallback;
    /**
     * One listener instance is reused across reconnects, so its dialog and lostConnection flag
     * persist from one connection attempt to the next.
     */
    private ConnectSDKDeviceListener listener;
    /**
     * True once a device has passed the mouse check in onDeviceReady; only disconnect() resets it,
     * and onDeviceDisconnected reads it to decide whether a drop counts as a lost connection.
     */
    private boolean deviceConnected = false;
    /**
     * isMute, is3DMode and isPaused track only presses sent from this object, never the TV's
     * reported state. All start false, so the first press requests mute, 3D or pause.
     */
    private boolean isMute = false;
    private boolean is3DMode = false;
    private boolean isPaused = false;
    /**
     * Changed only through updateConnectionRetries and resetConnectionRetries; this class never
     * reads the counter itself.
     */
    private int connectionRetries = 0;
    /**
     * The remote whose TV last asked for a PIN; the PIN screen answers it even while the app holds
     * another control.
     */
    private static ConnectSDKRemote pairingRemote;

    /**
     * Leaves context, orchestrator and device null and attaches no listener, so connect() has to
     * run before any callback or button press can work.
     */
    public ConnectSDKRemote() {

    }

    /**
     * Attaches the listener immediately, so events the device fires before connect() is called
     * still reach this object.
     */
    public ConnectSDKRemote(Context context, ConnectableDevice device) {
        this.context = context;
        orchestrator = (Orchestrator) context;
        this.device = device;
        this.device.setPairingType(DeviceService.PairingType.PIN_CODE);
        initListener();
    }

    /**
     * Creates the listener this object keeps, once, and adds it to the device. connect() adds the
     * kept listener again, as a failure, a drop or disconnect() removed it from its device.
     */
    private void initListener() {
        // The null check keeps the same listener across calls; a new one would drop the pairing
        // dialog reference and the lostConnection flag.
        if (listener == null) {
            listener = new ConnectSDKDeviceListener();
        }
        device.addListener(listener);
    }

    @Override
    public void init(Context context) {
        // Not implemented
    }

    /**
     * The callback fires only on a first ready event, not on one flagged as a reconnect.
     */
    public void setRemoteRefreshCallback(RemoteRefreshCallback remoteRefreshCallback) {
        this.remoteRefreshCallback = remoteRefreshCallback;
    }

    @Override
    public void connect(String ip, Context context, ICallback globalOnConnectionFinishCallback) {
        // Context and orchestrator are replaced on every call, so dialogs and navigation use the
        // most recently passed context.
        this.context = context;
        orchestrator = (Orchestrator) context;
        this.globalOnConnectionFinishCallback = globalOnConnectionFinishCallback;
        if(this.device == null) {
            ICallbackGetConnectable callback = new ICallbackGetConnectable() {
                @Override
                public void onSuccess(ConnectableDevice connectDevice) {
                    device = connectDevice;
                    initListener();
                    device.connect();
                }
            };
            // Discovery is asynchronous, so device stays null, and isConnected stays false, until
            // onSuccess runs.
            new ConnectSDKDeviceByIp(ip, context).discoverAndConnect(callback);
        } else {
            initListener();
            device.connect();
        }
    }

    /**
     * Attaches no listener; the device receives one only when connect() is called afterwards.
     */
    public void setDevice(ConnectableDevice device) {
        this.device = device;
        this.device.setPairingType(DeviceService.PairingType.PIN_CODE);
    }

    @Override
    public void start() {
        // Not implemented
    }

    @Override
    public void stop() {
        // Not implemented
    }

    /**
     * Does nothing when no device is held, for example after a failure has already cleared it.
     */
    public void cancelPairing() {
        if(device != null) {
            device.cancelPairing();
        }
    }

    @Override
    public boolean tryToTransmitButton(RemoteButton remoteButton) {
        if(!isConnected()) {
            return false;
        }
        ButtonKeyCode buttonKeyCode = ButtonKeyCode.get(remoteButton.getKeyCode());
        if(buttonKeyCode == null)
            return false;

        switch (buttonKeyCode) {
            case KEYCODE_3D_MODE:
                // 3D needs both the capability string and a loaded tvControl, and the local flag
                // flips only when a command is actually sent.
                if(device.hasCapability("TVControl.3D.Set")) {
                    if(tvControl != null) {
                        is3DMode = !is3DMode;
                        tvControl.set3DEnabled(is3DMode, null);
                    }
                }
                break;
            case KEYCODE_0:
                // The digit buttons and the four colour buttons are sent as text strings through
                // text input rather than as key presses.
                if(textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("0");
                }
                break;
            case KEYCODE_1:
                if(textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("1");
                }
                break;
            case KEYCODE_2:
                if(textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("2");
                }
                break;
            case KEYCODE_3:
                if(textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("3");
                }
                break;
            case KEYCODE_4:
                if(textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("4");
                }
                break;
            case KEYCODE_5:
                if(textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("5");
                }
                break;
            case KEYCODE_6:
                if(textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("6");
                }
                break;
            case KEYCODE_7:
                if(textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("7");
                }
                break;
            case KEYCODE_8:
                if(textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("8");
                }
                break;
            case KEYCODE_9:
                if(textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("9");
                }
                break;
            case PROG_RED:
                if(textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("RED");
                }
                break;
            case PROG_GREEN:
                if(textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("GREEN");
                }
                break;
            case PROG_YELLOW:
                if(textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("YELLOW");
                }
                break;
            case PROG_BLUE:
                if(textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("BLUE");
                }
                break;
            // This button can only turn the TV off; no power-on call is made.
            case POWER:
                if(powerControl != null) {
                    powerControl.getPowerControl().powerOff(null);
                }
                break;
            case  DPAD_UP:
                if(keyControl != null) {
                    keyControl.getKeyControl().up(null);
                }
                break;
            case DPAD_DOWN:
                if(keyControl != null) {
                    keyControl.getKeyControl().down(null);
                }
                break;
            case  DPAD_LEFT:
                if(keyControl != null) {
                    keyControl.getKeyControl().left(null);
                }
                break;
            case DPAD_RIGHT:
                if(keyControl != null) {
                    keyControl.getKeyControl().right(null);
                }
                break;
            case CHANNEL_UP:
                if(tvControl != null) {
                    tvControl.getTVControl().channelUp(null);
                }
                break;
            case CHANNEL_DOWN:
                if(tvControl != null) {
                    tvControl.getTVControl().channelDown(null);
                }
                break;
            case ENTER:
                if(keyControl != null) {
                    keyControl.getKeyControl().enter(null);
                }
                break;
            case BACK:
            case ESCAPE:
                if(keyControl != null) {
                    keyControl.getKeyControl().back(null);
                }
                break;
            // MENU, HOME and SETTINGS all send the same home key.
            case MENU:
                if(keyControl != null) {
                    keyControl.getKeyControl().home(null);
                }
                break;
            case HOME:
                if(keyControl != null) {
                    keyControl.getKeyControl().home(null);
                }
                break;
            case MEDIA_NEXT:
                if(playlistControl != null) {
                    playlistControl.getPlaylistControl().next(null);
                }
                break;
            case MEDIA_PREV:
                if(playlistControl != null) {
                    playlistControl.getPlaylistControl().previous(null);
                }
                break;
            case VOLUME_UP:
                if(volumeControl != null) {
                    volumeControl.getVolumeControl().volumeUp(null);
                }
                break;
            case VOLUME_DOWN:
                if(volumeControl != null) {
                    volumeControl.getVolumeControl().volumeDown(null);
                }
                break;
            // Toggles from local state: the first press sends setMute(true), the second
            // setMute(false). If the TV was already muted some other way, the first press mutes it
            // again.
            case VOLUME_MUTE:
                if(volumeControl != null) {
                    isMute = !isMute;
                    volumeControl.getVolumeControl().setMute(isMute, null);
                }
                break;
            case MEDIA_REWIND:
                if(mediaControl != null) {
                    mediaControl.getMediaControl().rewind(null);
                }
                break;
            case MEDIA_FAST_FORWARD:
                if(mediaControl != null) {
                    mediaControl.getMediaControl().fastForward(null);
                }
                break;
            case MEDIA_PLAY:
                if(mediaControl != null) {
                    mediaControl.getMediaControl().play(null);
                }
                break;
            case MEDIA_PAUSE:
                if(mediaControl != null) {
                    mediaControl.getMediaControl().pause(null);
                }
                break;
            // The first press flips isPaused to true and sends pause, the next sends play. The
            // separate MEDIA_PLAY and MEDIA_PAUSE buttons leave isPaused untouched, so after
            // MEDIA_PAUSE a toggle press still sends pause.
            case MEDIA_PLAY_PAUSE:
                if(mediaControl != null) {
                    isPaused = !isPaused;
                    if (isPaused) {
                        mediaControl.getMediaControl().pause(null);
                    } else {
                        mediaControl.getMediaControl().play(null);
                    }
                }
                break;
            case MEDIA_STOP:
                if(mediaControl != null) {
                    mediaControl.getMediaControl().stop(null);
                }
                break;
            case SETTINGS:
                if(keyControl != null) {
                    keyControl.getKeyControl().home(null);
                }
                break;
            case NETFLIX:
                // Launches only when the device reports one of the two Netflix capability strings
                // and a launcher was loaded, always with the same fixed content id.
                if(device.hasCapability("Launcher.Netflix") || device.hasCapability("Launcher.Netflix.Params")) {
                    if (launcher != null) {
                        launcher.getLauncher().launchNetflix("70217913", null);
                    }
                }
                break;
            case YOUTUBE:
                // Same rule as Netflix, using the YouTube capability strings and a fixed video id.
                if(device.hasCapability("Launcher.YouTube") || device.hasCapability("Launcher.YouTube.Params")) {
                    if(launcher != null) {
                        launcher.getLauncher().launchYouTube("eRsGyueVLvQ", null);
                    }
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * A non-static inner class, so each callback reads and writes the fields of its enclosing
     * remote.
     */
    class ConnectSDKDeviceListener implements ConnectableDeviceListener {

        private AlertDialog pairingAlertDialog;
        /**
         * Set by a drop after a full connection. It makes the next onDeviceReady skip the refresh
         * callback and navigation, and is cleared there.
         */
        private boolean lostConnection;

        @Override
        public void onDeviceReady(ConnectableDevice device) {
            Log.d("2ndScreenAPP", "onPairingSuccess");
            if (pairingAlertDialog != null && pairingAlertDialog.isShowing())
                pairingAlertDialog.dismiss();

            // getCapability results are read from the device field at this point, which is the
            // device this object currently holds.
            initCapabilities();

            // Devices without mouse control are treated as unsupported
            if(mouseControl == null) {
                // Without mouse control the device is detached, disconnected and released, and the
                // orchestrator is not updated. globalOnConnectionFinishCallback must have been set
                // by connect() before the device becomes ready.
                ConnectSDKRemote.this.device.removeListener(this);
                // This disconnect passes through the removed listener, so onDeviceDisconnected
                // does not run for it.
                ConnectSDKRemote.this.device.disconnect();
                ConnectSDKRemote.this.device = null;
                globalOnConnectionFinishCallback.onFailure();
                return;
            }

            Log.i(TAG, "onConnected");
            // Points the field at the device that reported ready, in case the field was cleared or
            // replaced before this event.
            ConnectSDKRemote.this.device = device;
            deviceConnected = true;
            orchestrator.setRemoteControl(ConnectSDKRemote.this);
            // A reconnect only re-registers this object with the orchestrator and stays on the
            // current screen; clearing the flag makes the following ready event act like a first
            // connection again.
            if(lostConnection) {
                lostConnection = false;
                return;
            }
            if(remoteRefreshCallback != null) {
                remoteRefreshCallback.onSuccess();
            }
            // Picks the next screen from the current one: PIN screen or either connect screen go
            // to their matching remote screen, the remote screen stays put, and any other screen
            // goes to the choose-remote screen.
            NavController navController = orchestrator.getNavigation();
            NavDestination currentDestination = navController.getCurrentDestination();
            if (currentDestination != null) {
                int currentDestinationId = currentDestination.getId();
                try {
                    if (currentDestinationId == R.id.nav_pairing_connect_sdk) {
                        navController.navigate(R.id.action_nav_pairing_to_nav_remote);
                    } else if (currentDestinationId == R.id.nav_connect_from_nav_remote) {
                        navController.navigate(R.id.action_nav_connect_to_nav_remote);
                    } else if (currentDestinationId == R.id.nav_connect_from_nav_touchpad) {
                        navController.navigate(R.id.action_nav_connect_to_nav_touchpad);
                    } else if (currentDestinationId == R.id.nav_remote) {
                        return;
                    } else {
                        navController.navigate(R.id.action_nav_connect_to_choose_remote);
                    }
                } catch (IllegalArgumentException e) {
                    navController.navigate(R.id.nav_remote);
                }
            }
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            Log.d("2ndScreenAPP", "onConnectFailed");
            if (device != null) {
                Log.d("2ndScreenAPP", "Failed to connect to " + device.getIpAddress());
            }

            if (ConnectSDKRemote.this.device != null) {
                ConnectSDKRemote.this.device.removeListener(this);
                ConnectSDKRemote.this.device.disconnect();
                ConnectSDKRemote.this.device = null;
            }
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            Log.d("2ndScreenAPP", "Device Disconnected");
            if (pairingAlertDialog != null && pairingAlertDialog.isShowing()) {
                pairingAlertDialog.dismiss();
            }
            if (ConnectSDKRemote.this.device != null) {
                ConnectSDKRemote.this.device.removeListener(this);
                ConnectSDKRemote.this.device = null;
            }
            // Marks a lost connection only if the device had been fully connected.
            // deviceConnected is not cleared here, so a later ready event is treated as a
            // reconnect.
            if(device != null && deviceConnected) {
                lostConnection = true;
            }
            // A drop during PIN entry returns to the connect screen, because the pending PIN could
            // not be sent to a device that is gone.
            NavController navController = orchestrator.getNavigation();
            NavDestination currentDestination = navController.getCurrentDestination();
            if(currentDestination != null) {
                int currentDestinationId = currentDestination.getId();
                if (currentDestinationId == R.id.nav_pairing_connect_sdk) {
                    navController.navigate(R.id.nav_connect);
                }
            }
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            Log.d("2ndScreenAPP", "Connected to " + device.getIpAddress());

            switch (pairingType) {
                case FIRST_SCREEN:
                    Log.d("2ndScreenAPP", "First Screen");
                    // Kept in a field so that onDeviceReady and onDeviceDisconnected can close it
                    // once pairing ends.
                    pairingAlertDialog = new AlertDialog.Builder(context)
                            .setTitle("Pairing with TV")
                            .setMessage("Please confirm the connection on your TV")
                            .setPositiveButton("OK", null)
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (ConnectSDKRemote.this.device != null)
                                        ConnectSDKRemote.this.device.cancelPairing();

                                    dialog.dismiss();
                                }
                            })
                            .create();
                    pairingAlertDialog.show();

                    break;
                case PIN_CODE:
                case MIXED:
                    Log.d("2ndScreenAPP", "Pin Code");
                    pairingRemote = ConnectSDKRemote.this;
                    orchestrator.getNavigation().navigate(R.id.nav_pairing_connect_sdk);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
            // Not implemented
        }
    }

    /**
     * getCapability returns null for anything the device does not support; each null then makes
     * the matching buttons silent.
     */
    private void initCapabilities() {
        volumeControl = device.getCapability(VolumeControl.class);

        launcher = device.getCapability(Launcher.class);

        mediaPlayer = device.getCapability(MediaPlayer.class);

        mediaControl = device.getCapability(MediaControl.class);

        playlistControl = device.getCapability(PlaylistControl.class);

        tvControl = device.getCapability(TVControl.class);

        volumeControl = device.getCapability(VolumeControl.class);

        toastControl = device.getCapability(ToastControl.class);

        textInputControl = device.getCapability(TextInputControl.class);

        mouseControl = device.getCapability(MouseControl.class);

        externalInputControl = device.getCapability(ExternalInputControl.class);

        powerControl = device.getCapability(PowerControl.class);

        keyControl = device.getCapability(KeyControl.class);

        webAppLauncher = device.getCapability(WebAppLauncher.class);
    }

    @Override
    public boolean isConnected() {
        // Needs both a held device and the SDK reporting it connected; a device object that is
        // still connecting returns false.
        return device != null && device.isConnected();
    }

    @Override
    public void disconnect() {
        deviceConnected = false;
        device.removeListener(listener);
        device.disconnect();
        device = null;
        Log.i(TAG, "remote disconnected");
    }

    @Override
    public String getDeviceName() {
        // With no device, getDeviceName returns an empty string, while getDeviceIp below returns a
        // single space.
        return device != null ? device.getFriendlyName() : "";
    }

    @Override
    public String getDeviceIp() {
        return device != null ? device.getIpAddress() : " ";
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

    @Override
    public void setDeviceName(String deviceName) {
        // Not implemented
    }

    /**
     * Null until some device has asked for a PIN; afterwards it returns the last remote that
     * asked, even once that remote has disconnected.
     */
    public static ConnectSDKRemote getPairingRemote() {
        return pairingRemote;
    }

    /**
     * The PIN is forwarded unchanged, and nothing is sent when a failure or drop has already
     * cleared the device.
     */
    public void pair(String pin) {
        if(device != null) {
            device.sendPairingKey(pin);
        }
    }

    @Override
    public CustomizedPairingFragment.Listener getPairingListener() {
        return null;
    }
}
