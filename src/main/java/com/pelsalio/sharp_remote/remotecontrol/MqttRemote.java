/*
 * Implements IRemoteControl over MQTT. connect builds a fresh MqttCustomService for the given
 * address and fixed port, with a client id made from the phone's MAC, and subscribes to messages
 * under that id. tryToTransmitButton translates a button through keyMappings and publishes it only
 * while the service reports a connection. Pairing goes through the listener that the service
 * provides. init, start and stop have nothing to do.
 */
package com.pelsalio.sharp_remote.remotecontrol;

import android.content.Context;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.common.ButtonKeyCode;
import com.pelsalio.sharp_remote.common.Utils;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.service.MqttCustomService;
import com.pelsalio.sharp_remote.ui.connect.CustomizedPairingFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends Hisense keys as MQTT messages to the broker the TV runs, through MqttCustomService. The
 * TV description's transport_protocol says whether the broker wants TLS and a PIN.
 */
public class MqttRemote implements IRemoteControl {

    /**
     * The same fixed port is used for every TV; connect passes it to the service.
     */
    private static final int MQTT_PORT = 36669;
    private static final String USER_NAME = "hisenseservice";
    private static final String PASSWORD = "multimqttservice";
    /**
     * Matches, for example, "<transport_protocol>2<" or "<ns:TRANSPORT_PROTOCOL> 2 <", with any
     * namespace prefix and any case, and captures only the digits.
     */
    private static final Pattern TRANSPORT_PROTOCOL = Pattern.compile(
            "<(?:\\w+:)?transport_protocol>\\s*(\\d+)\\s*<", Pattern.CASE_INSENSITIVE);

    /**
     * Maps app button codes to the TV's key names; unmapped buttons are never sent.
     */
    private static Map<String, String> keyMappings = new HashMap<>();

    static {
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
        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), "KEY_VOLUMEUP");
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), "KEY_VOLUMEDOWN");
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), "KEY_MUTE");
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), "KEY_CHANNELUP");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "KEY_CHANNELDOWN");
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), "KEY_UP");
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), "KEY_DOWN");
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), "KEY_LEFT");
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), "KEY_RIGHT");
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), "KEY_OK");
        keyMappings.put(ButtonKeyCode.BACK.getValue(), "KEY_RETURNS");
        keyMappings.put(ButtonKeyCode.ESCAPE.getValue(), "KEY_EXIT");
        keyMappings.put(ButtonKeyCode.EXIT.getValue(), "KEY_EXIT");
        keyMappings.put(ButtonKeyCode.HOME.getValue(), "KEY_HOME");
        keyMappings.put(ButtonKeyCode.MENU.getValue(), "KEY_MENU");
        keyMappings.put(ButtonKeyCode.INFO.getValue(), "KEY_INFO");
        keyMappings.put(ButtonKeyCode.SUBTITLE.getValue(), "KEY_SUBTITLE");
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), "KEY_PLAY");
        keyMappings.put(ButtonKeyCode.MEDIA_PAUSE.getValue(), "KEY_PAUSE");
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), "KEY_STOP");
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), "KEY_FORWARDS");
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), "KEY_BACKS");
        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), "KEY_RED");
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), "KEY_GREEN");
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), "KEY_YELLOW");
        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), "KEY_BLUE");
    }

    private String deviceName;
    private String ip;
    /**
     * Kept for callers' retry handling. This class only counts it up and resets it, and never
     * compares it to a limit.
     */
    private int connectionRetries = 0;
    /**
     * Until this is set, getTransportProtocol falls back to 1.
     */
    private String serviceLocationXml;
    /**
     * Built in connect and reused for both the subscribe and the publish topics, so the two carry
     * the same id.
     */
    private String clientId;
    /**
     * Replaced on every connect, and null before the first one.
     */
    private MqttCustomService mqttService;

    /**
     * The TV's device description, as ConnectFragment fetched it.
     */
    public void setServiceLocationXml(String serviceLocationXml) {
        this.serviceLocationXml = serviceLocationXml;
    }

    /**
     * 1 (plain TCP) when no description names the protocol.
     */
    private int getTransportProtocol() {
        if (serviceLocationXml != null) {
            Matcher matcher = TRANSPORT_PROTOCOL.matcher(serviceLocationXml);
            // find is used rather than matches, so the tag may sit anywhere in the description,
            // and the first occurrence wins.
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
        }
        return 1;
    }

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
        // HashMap.get returns null for a null key code, so a button without a code is refused just
        // like an unmapped one.
        String key = keyMappings.get(button.getKeyCode());
        if (key == null || !isConnected()) {
            return false;
        }
        // The pairing step leaves the publish topic on the authentication action
        mqttService.setTopicPublish("/remoteapp/tv/remote_service/" + clientId + "/actions/sendkey");
        // A true result means the key was handed to the service, not that the TV acknowledged it.
        mqttService.sendKey(key);
        return true;
    }

    /**
     * Each attempt starts a new service, so no state of an earlier attempt is carried over.
     */
    @Override
    public void connect(String ip, Context context, ICallback connectionCallback) {
        this.ip = ip;
        // Closes the previous service, if there is one, before it is replaced below.
        disconnect();
        // The id depends only on getMacAddr, so the same MAC value always gives the same client
        // id.
        clientId = Utils.getMacAddr() + "$normal";
        mqttService = new MqttCustomService(context);
        mqttService.setHostname(ip);
        mqttService.setMqttPort(MQTT_PORT);
        // Read at this point, so setServiceLocationXml must be called before connect for the
        // description to count.
        mqttService.setTransportProtocol(getTransportProtocol());
        mqttService.setClientId(clientId);
        // "#" is the MQTT multi-level wildcard, so every message below this client's mobile topic
        // is received.
        mqttService.setTopicSubscribe("/remoteapp/mobile/" + clientId + "/#");
        // The credentials are set before the connect call that follows.
        mqttService.createConnectionOptions(USER_NAME, PASSWORD);
        // The outcome is reported through connectionCallback, not through a return value.
        mqttService.connect(connectionCallback);
    }

    @Override
    public void disconnect() {
        // Does nothing before the first connect.
        if (mqttService != null) {
            mqttService.disconnect();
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
        connectionRetries++;
    }

    @Override
    public void resetConnectionRetries() {
        connectionRetries = 0;
    }

    @Override
    public boolean isConnected() {
        // Both checks are needed, because before connect there is no service to ask.
        return mqttService != null && mqttService.isConnected();
    }

    @Override
    public CustomizedPairingFragment.Listener getPairingListener() {
        // Null before the first connect.
        return mqttService != null ? mqttService.getPairingListener() : null;
    }
}
