/*
 * Turns app buttons into commands by handing key names or app ids to a SamsungService that is
 * built on each connect. connect gives the service the app's private settings preferences and
 * tries SECURE_PORT first, then PLAIN_PORT. The connection state lives only in the service, so
 * isConnected is false until connect has built one and the service reports a link.
 * tryToTransmitButton checks app buttons before keys and returns as soon as the service call is
 * made. Unlike the HTTP remotes, this class logs no analytics and init does nothing.
 */
package com.pelsalio.sharp_remote.remotecontrol;

import android.content.Context;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.common.ButtonKeyCode;
import com.pelsalio.sharp_remote.common.Utils;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.service.SamsungService;
import com.pelsalio.sharp_remote.ui.connect.CustomizedPairingFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends Samsung keys over the TV's WebSocket through SamsungService: first on the secure port,
 * where the TV grants a token once the user allows the app, then on the plain one.
 */
public class SamsungRemote implements IRemoteControl {

    /**
     * Tried first by connect; PLAIN_PORT is used only after this attempt fails.
     */
    private static final int SECURE_PORT = 8002;
    private static final int PLAIN_PORT = 8001;

    /**
     * Maps app button codes to the TV's key names; unmapped buttons are never sent.
     */
    private static Map<String, String> keyMappings = new HashMap<>();

    /**
     * Buttons that open an app on the TV, by the TV's app id.
     */
    private static Map<String, String> appMappings = new HashMap<>();

    static {
        // Both maps are filled once when the class loads and share no key, so the app-before-key
        // order in tryToTransmitButton only matters if a code is added to both.
        keyMappings.put(ButtonKeyCode.POWER.getValue(), "KEY_POWER");
        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), "KEY_0");
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), "KEY_1");
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), "KEY_2");
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), "KEY_3");
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), "KEY_4");
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), "KEY_5");
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), "KEY_6");
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), "KEY_7");
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), "KEY_8");
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), "KEY_9");
        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), "KEY_VOLUP");
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), "KEY_VOLDOWN");
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), "KEY_MUTE");
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), "KEY_CHUP");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "KEY_CHDOWN");
        keyMappings.put(ButtonKeyCode.LAST_CHANNEL.getValue(), "KEY_PRECH");
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), "KEY_UP");
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), "KEY_DOWN");
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), "KEY_LEFT");
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), "KEY_RIGHT");
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), "KEY_ENTER");
        keyMappings.put(ButtonKeyCode.BACK.getValue(), "KEY_RETURN");
        keyMappings.put(ButtonKeyCode.ESCAPE.getValue(), "KEY_EXIT");
        // ESCAPE and EXIT send the same key, as GUIDE and EPG do below.
        keyMappings.put(ButtonKeyCode.EXIT.getValue(), "KEY_EXIT");
        keyMappings.put(ButtonKeyCode.HOME.getValue(), "KEY_HOME");
        keyMappings.put(ButtonKeyCode.MENU.getValue(), "KEY_MENU");
        keyMappings.put(ButtonKeyCode.QMENU.getValue(), "KEY_TOOLS");
        keyMappings.put(ButtonKeyCode.INFO.getValue(), "KEY_INFO");
        keyMappings.put(ButtonKeyCode.GUIDE.getValue(), "KEY_GUIDE");
        keyMappings.put(ButtonKeyCode.EPG.getValue(), "KEY_GUIDE");
        keyMappings.put(ButtonKeyCode.TV.getValue(), "KEY_TV");
        keyMappings.put(ButtonKeyCode.SUBTITLE.getValue(), "KEY_CAPTION");
        keyMappings.put(ButtonKeyCode.TELE_TXT.getValue(), "KEY_TTX_MIX");
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), "KEY_PLAY");
        keyMappings.put(ButtonKeyCode.MEDIA_PAUSE.getValue(), "KEY_PAUSE");
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), "KEY_STOP");
        keyMappings.put(ButtonKeyCode.MEDIA_RECORD.getValue(), "KEY_REC");
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), "KEY_FF");
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), "KEY_REWIND");
        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), "KEY_RED");
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), "KEY_GREEN");
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), "KEY_YELLOW");
        // Blue is sent as the TV's cyan key.
        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), "KEY_CYAN");

        // Ids are passed to sendKeyAppEvent as they stand.
        appMappings.put(ButtonKeyCode.NETFLIX.getValue(), "3201907018807");
        appMappings.put(ButtonKeyCode.YOUTUBE.getValue(), "111299001912");
    }

    /**
     * Only set through setDeviceName.
     */
    private String deviceName;
    private String ip;
    /**
     * Only changed by updateConnectionRetries and resetConnectionRetries.
     */
    private int connectionRetries = 0;
    /**
     * Null until the first connect, which makes a new one each time; isConnected and disconnect
     * both allow for null.
     */
    private SamsungService samsungService;

    @Override
    public void init(Context context) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean tryToTransmitButton(RemoteButton button) {
        String keyCode = button.getKeyCode();
        // A null code is refused here, while an empty one reaches the map lookups, matches nothing
        // and ends in false.
        if (!isConnected() || keyCode == null) {
            return false;
        }
        // App buttons go to sendKeyAppEvent with their id, key buttons below go to sendKeyEvent
        // with their key name; both return true without waiting for the TV.
        if (appMappings.containsKey(keyCode)) {
            samsungService.sendKeyAppEvent(appMappings.get(keyCode));
            return true;
        }
        if (keyMappings.containsKey(keyCode)) {
            samsungService.sendKeyEvent(keyMappings.get(keyCode));
            return true;
        }
        return false;
    }

    /**
     * The plain port is tried once when the secure one fails; its outcome goes to the caller.
     */
    @Override
    public void connect(String ip, Context context, ICallback connectionCallback) {
        this.ip = ip;
        // Built before connecting so the service holds this ip, along with the app's private
        // preferences file named by Utils.settingsTAG.
        samsungService = new SamsungService(context, ip,
                context.getSharedPreferences(Utils.settingsTAG, Context.MODE_PRIVATE));
        // The wrapper passes success straight through but turns the first failure into a second
        // attempt on the same service object.
        samsungService.connect(new ICallback() {
            @Override
            public void onSuccess() {
                connectionCallback.onSuccess();
            }

            @Override
            public void onFailure() {
                samsungService.connect(connectionCallback, PLAIN_PORT);
            }
        }, SECURE_PORT);
    }

    @Override
    public void disconnect() {
        // Does nothing before the first connect. The service object is kept afterwards, so
        // isConnected depends on what it then reports.
        if (samsungService != null) {
            samsungService.disconnect();
        }
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public String getDeviceIp() {
        return ip;
    }

    @Override
    public int getConnectionRetries() {
        return connectionRetries;
    }

    @Override
    public void updateConnectionRetries() {
        // Grows without bound; the caller decides when to retry and when to reset.
        connectionRetries++;
    }

    @Override
    public void resetConnectionRetries() {
        connectionRetries = 0;
    }

    @Override
    public boolean isConnected() {
        // Fully delegated: this class keeps no connected flag of its own.
        return samsungService != null && samsungService.isConnected();
    }

    @Override
    public CustomizedPairingFragment.Listener getPairingListener() {
        // No pairing screen is provided here, so callers get null.
        return null;
    }
}
