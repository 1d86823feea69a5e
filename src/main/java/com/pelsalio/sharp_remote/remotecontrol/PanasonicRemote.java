/*
 * Implements IRemoteControl by turning each button into one of two calls on a PanasonicService:
 * launchApp for buttons in appMappings and sendCommand for buttons in keyMappings. connect creates
 * a new service for the address and asks it to contact the host, with the result reported through
 * the callback. disconnect only forgets the service. Connection state, the pairing listener and
 * sending all go through that one field, so every method behaves as disconnected until connect has
 * run.
 */
package com.pelsalio.sharp_remote.remotecontrol;

import android.content.Context;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.common.ButtonKeyCode;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.service.PanasonicService;
import com.pelsalio.sharp_remote.ui.connect.CustomizedPairingFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends Panasonic keys as SOAP commands through PanasonicService, which pairs by PIN with the
 * TVs that encrypt their commands.
 */
public class PanasonicRemote implements IRemoteControl {

    /**
     * Maps app button codes to the TV's key events; unmapped buttons are never sent.
     */
    private static Map<String, String> keyMappings = new HashMap<>();

    /**
     * Buttons that open an app on the TV, by the TV's product id.
     */
    private static Map<String, String> appMappings = new HashMap<>();

    static {
        // Filled once when the class loads and shared by all instances. Several codes share one
        // command: ESCAPE and EXIT, EPG and GUIDE, and THREE_D and KEYCODE_3D_MODE.
        keyMappings.put(ButtonKeyCode.POWER.getValue(), "NRC_POWER-ONOFF");
        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), "NRC_D0-ONOFF");
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), "NRC_D1-ONOFF");
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), "NRC_D2-ONOFF");
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), "NRC_D3-ONOFF");
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), "NRC_D4-ONOFF");
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), "NRC_D5-ONOFF");
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), "NRC_D6-ONOFF");
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), "NRC_D7-ONOFF");
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), "NRC_D8-ONOFF");
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), "NRC_D9-ONOFF");
        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), "NRC_VOLUP-ONOFF");
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), "NRC_VOLDOWN-ONOFF");
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), "NRC_MUTE-ONOFF");
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), "NRC_CH_UP-ONOFF");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "NRC_CH_DOWN-ONOFF");
        // LAST_CHANNEL has an entry here but none in MqttRemote, so that button sends only to this
        // kind of TV.
        keyMappings.put(ButtonKeyCode.LAST_CHANNEL.getValue(), "NRC_R_TUNE-ONOFF");
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), "NRC_UP-ONOFF");
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), "NRC_DOWN-ONOFF");
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), "NRC_LEFT-ONOFF");
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), "NRC_RIGHT-ONOFF");
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), "NRC_ENTER-ONOFF");
        keyMappings.put(ButtonKeyCode.BACK.getValue(), "NRC_RETURN-ONOFF");
        keyMappings.put(ButtonKeyCode.ESCAPE.getValue(), "NRC_CANCEL-ONOFF");
        keyMappings.put(ButtonKeyCode.EXIT.getValue(), "NRC_CANCEL-ONOFF");
        keyMappings.put(ButtonKeyCode.HOME.getValue(), "NRC_HOME-ONOFF");
        keyMappings.put(ButtonKeyCode.MENU.getValue(), "NRC_MENU-ONOFF");
        keyMappings.put(ButtonKeyCode.QMENU.getValue(), "NRC_SUBMENU-ONOFF");
        keyMappings.put(ButtonKeyCode.INFO.getValue(), "NRC_INFO-ONOFF");
        keyMappings.put(ButtonKeyCode.EPG.getValue(), "NRC_EPG-ONOFF");
        keyMappings.put(ButtonKeyCode.GUIDE.getValue(), "NRC_EPG-ONOFF");
        keyMappings.put(ButtonKeyCode.TV.getValue(), "NRC_TV-ONOFF");
        keyMappings.put(ButtonKeyCode.INTERNET.getValue(), "NRC_INTERNET-ONOFF");
        keyMappings.put(ButtonKeyCode.NETFLIX.getValue(), "NRC_NETFLIX-ONOFF");
        keyMappings.put(ButtonKeyCode.THREE_D.getValue(), "NRC_3D-ONOFF");
        keyMappings.put(ButtonKeyCode.KEYCODE_3D_MODE.getValue(), "NRC_3D-ONOFF");
        keyMappings.put(ButtonKeyCode.SUBTITLE.getValue(), "NRC_STTL-ONOFF");
        keyMappings.put(ButtonKeyCode.TELE_TXT.getValue(), "NRC_TEXT-ONOFF");
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), "NRC_PLAY-ONOFF");
        keyMappings.put(ButtonKeyCode.MEDIA_PAUSE.getValue(), "NRC_PAUSE-ONOFF");
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), "NRC_STOP-ONOFF");
        keyMappings.put(ButtonKeyCode.MEDIA_RECORD.getValue(), "NRC_REC-ONOFF");
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), "NRC_FF-ONOFF");
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), "NRC_REW-ONOFF");
        keyMappings.put(ButtonKeyCode.MEDIA_NEXT.getValue(), "NRC_SKIP_NEXT-ONOFF");
        keyMappings.put(ButtonKeyCode.MEDIA_PREV.getValue(), "NRC_SKIP_PREV-ONOFF");
        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), "NRC_RED-ONOFF");
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), "NRC_GREEN-ONOFF");
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), "NRC_YELLOW-ONOFF");
        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), "NRC_BLUE-ONOFF");

        // Only YOUTUBE opens an app; its id is passed unchanged to launchApp.
        appMappings.put(ButtonKeyCode.YOUTUBE.getValue(), "0070000200180001");
    }

    private String deviceName;
    private String ip;
    /**
     * Kept for callers. This class only counts it up and resets it, and never compares it to a
     * limit.
     */
    private int connectionRetries = 0;
    /**
     * Null before connect and after disconnect. isConnected, tryToTransmitButton and
     * getPairingListener all treat null as not connected.
     */
    private PanasonicService panasonicService;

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
        // The connection is checked first, so nothing is looked up while disconnected.
        if (!isConnected() || keyCode == null) {
            return false;
        }
        // App launches are checked before keys, so a code present in both maps would open the app
        // instead of sending a key.
        if (appMappings.containsKey(keyCode)) {
            panasonicService.launchApp(appMappings.get(keyCode));
            return true;
        }
        // A key is sent only after the app check has failed, and at most one call goes out per
        // press.
        if (keyMappings.containsKey(keyCode)) {
            panasonicService.sendCommand(keyMappings.get(keyCode));
            return true;
        }
        // For example, MEDIA_OPEN and SEARCH are in neither map, so they return false.
        return false;
    }

    @Override
    public void connect(String ip, Context context, ICallback connectionCallback) {
        this.ip = ip;
        // Each connect builds a new service and replaces whatever service an earlier connect left
        // here.
        panasonicService = new PanasonicService(ip, context, connectionCallback);
        // The result of contacting the host is reported through connectionCallback.
        panasonicService.getResponseFromHost(connectionCallback);
    }

    /**
     * The TV keeps no connection, so only the session is dropped.
     */
    @Override
    public void disconnect() {
        // From here on, isConnected is false and getPairingListener returns null until the next
        // connect.
        panasonicService = null;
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
        connectionRetries++;
    }

    @Override
    public void resetConnectionRetries() {
        connectionRetries = 0;
    }

    @Override
    public boolean isConnected() {
        // The service's own flag decides; having the field set is not enough to count as
        // connected.
        return panasonicService != null && panasonicService.isConnected();
    }

    @Override
    public CustomizedPairingFragment.Listener getPairingListener() {
        // Null before connect and after disconnect.
        return panasonicService != null ? panasonicService.getPairingListener() : null;
    }
}
