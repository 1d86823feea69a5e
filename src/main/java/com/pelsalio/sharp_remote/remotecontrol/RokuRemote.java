/*
 * Controls a streaming device over HTTP. connect reads the device-info document, sets a volatile
 * connected flag from its status, and takes the device's friendly name from it when none is set
 * yet. tryToTransmitButton then turns a mapped button into an empty POST to a keypress path or a
 * launch path. Key names and app ids live in two static maps; a button is sent only if one of them
 * knows it, and keyMappings is checked first. All requests share one OkHttp client limited to one
 * request per host, and the outcome of each key is only logged to analytics.
 */
package com.pelsalio.sharp_remote.remotecontrol;

import android.content.Context;
import android.os.Bundle;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.common.ButtonKeyCode;
import com.pelsalio.sharp_remote.common.EventsHelper;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.ui.connect.CustomizedPairingFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends Roku and TCL keys over Roku's External Control Protocol on port 8060: connect reads
 * /query/device-info, each key is an empty POST to /keypress/&lt;key name&gt;, and each app button
 * an empty POST to /launch/&lt;channel id&gt;.
 */
public class RokuRemote implements IRemoteControl {

    /**
     * Port used by getUrl for every request.
     */
    private static final int PORT = 8060;

    /**
     * Maps app button codes to ECP key names. Unmapped buttons are never sent.
     */
    private static Map<String, String> keyMappings = new HashMap<>();

    static {
        // Filled once when the class loads and never changed afterwards, so lookups from any
        // thread need no locking.
        keyMappings.put(ButtonKeyCode.POWER.getValue(), "Power");
        keyMappings.put(ButtonKeyCode.HOME.getValue(), "Home");
        keyMappings.put(ButtonKeyCode.BACK.getValue(), "Back");
        keyMappings.put(ButtonKeyCode.INFO.getValue(), "Info");
        keyMappings.put(ButtonKeyCode.SEARCH.getValue(), "Search");
        keyMappings.put(ButtonKeyCode.TV.getValue(), "InputTuner");

        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), "Up");
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), "Down");
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), "Left");
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), "Right");
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), "Select");

        // Play toggles between play and pause on the device.
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY_PAUSE.getValue(), "Play");
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), "Play");
        // Pause also sends Play; because Play toggles, pressing Pause while paused resumes
        // playback.
        keyMappings.put(ButtonKeyCode.MEDIA_PAUSE.getValue(), "Play");
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), "Fwd");
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), "Rev");

        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), "VolumeUp");
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), "VolumeDown");
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), "VolumeMute");
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), "ChannelUp");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "ChannelDown");
    }

    /**
     * Maps app buttons to the channel ids of the apps they launch.
     */
    private static Map<String, String> appMappings = new HashMap<>();

    static {
        // Ids go into the launch path as they are: NETFLIX becomes launch/12.
        appMappings.put(ButtonKeyCode.NETFLIX.getValue(), "12");
        appMappings.put(ButtonKeyCode.YOUTUBE.getValue(), "837");
    }

    /**
     * The match is non-greedy, so group 1 stops at the first closing tag. The name is taken raw,
     * without XML unescaping, so an entity such as &amp; stays as written.
     */
    private static final Pattern FRIENDLY_NAME = Pattern.compile("<friendly-device-name>(.*?)</friendly-device-name>");

    /**
     * One request at a time, so keys reach the TV in the order pressed.
     */
    private final OkHttpClient client;
    /**
     * Filled from device-info on the first read that contains a name, unless setDeviceName set it
     * first.
     */
    private String deviceName;
    private String ip;
    private int connectionRetries = 0;
    /**
     * Volatile because OkHttp callback threads write it and the caller's thread reads it.
     */
    private volatile boolean isConnected = false;
    private FirebaseAnalytics firebaseAnalytics;

    public RokuRemote() {
        // Each instance gets its own Dispatcher capped at one request per host, so presses are
        // served strictly in enqueue order.
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequestsPerHost(1);
        client = new OkHttpClient.Builder().dispatcher(dispatcher).build();
    }

    @Override
    public void init(Context context) {
        // The context must be an Orchestrator, or this cast throws ClassCastException; null is
        // ignored.
        setFirebaseAnalytics((Orchestrator) context);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * The device answers device-info with 200 once it accepts control from the network;
     * onSuccess or onFailure is called on OkHttp's thread.
     */
    @Override
    public void connect(String ip, Context context, final ICallback connectionCallback) {
        setFirebaseAnalytics((Orchestrator) context);
        // Stored before the request so getUrl can build the probe URL; it stays set on failure.
        this.ip = ip;
        final Bundle params = new Bundle();
        EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "try connect", "true");

        Request request = new Request.Builder().url(getUrl("query/device-info")).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isConnected = false;
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_roku", e.getMessage() + " failed connecting", "false");
                connectionCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                String deviceInfo;
                try {
                    // string() reads the whole body and closes the response. A read error goes
                    // through onFailure, so it clears the flag and reports failure exactly like a
                    // network error.
                    deviceInfo = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // Any 2xx code counts, unlike the exact 200 that PhilipsRemote needs. The name
                // below is still searched in an error body.
                isConnected = response.isSuccessful();
                Matcher name = FRIENDLY_NAME.matcher(deviceInfo);
                // A name already set by setDeviceName or an earlier connect is kept; otherwise the
                // first match in the document is used.
                if (deviceName == null && name.find()) {
                    deviceName = name.group(1);
                }
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_roku", "response code " + response.code(), String.valueOf(isConnected));
                if (isConnected) {
                    connectionCallback.onSuccess();
                } else {
                    connectionCallback.onFailure();
                }
            }
        });
    }

    /**
     * Returns true once the key is sent off, not when the device accepts it.
     */
    @Override
    public boolean tryToTransmitButton(RemoteButton button) {
        if (!isConnected()) {
            return false;
        }
        String keyCode = button.getKeyCode();
        // After this check, the code is in at least one of the two maps, so the lookup below never
        // yields null.
        if (!isButtonTransmitValid(keyCode)) {
            return false;
        }
        final Bundle params = new Bundle();
        // For VOLUME_UP the path is keypress/VolumeUp; for YOUTUBE, which is only in appMappings,
        // it is launch/837.
        String path = keyMappings.containsKey(keyCode)
                ? "keypress/" + keyMappings.get(keyCode) : "launch/" + appMappings.get(keyCode);
        Request request = new Request.Builder()
                .url(getUrl(path))
                .post(RequestBody.create(new byte[0], null))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed key is only logged; isConnected stays true, so later presses are still
                // sent.
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_roku_key_event", e.getMessage() + " failed sending key", "false");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closed so the pooled connection can carry the next request.
                response.close();
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_roku_key_event", "response code " + response.code(), String.valueOf(response.isSuccessful()));
            }
        });
        return true;
    }

    private String getUrl(String path) {
        return "http://" + ip + ":" + PORT + "/" + path;
    }

    /**
     * Null, empty or unmapped codes are rejected, so nothing is sent for them.
     */
    private boolean isButtonTransmitValid(String keyCode) {
        return keyCode != null && keyCode.length() > 0
                && (keyMappings.containsKey(keyCode) || appMappings.containsKey(keyCode));
    }

    /**
     * Only the flag changes; ECP keeps no session to close.
     */
    @Override
    public void disconnect() {
        isConnected = false;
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
        return isConnected;
    }

    /**
     * Only the first non-null activity's instance is kept; later calls never replace it.
     */
    private void setFirebaseAnalytics(Orchestrator activity) {
        if (activity != null && firebaseAnalytics == null) {
            firebaseAnalytics = activity.getFirebaseAnalyticsInstance();
        }
    }

    @Override
    public CustomizedPairingFragment.Listener getPairingListener() {
        // No pairing screen for this device, so callers get null.
        return null;
    }
}
