/*
 * Turns app button presses into HTTP requests to a TV's key API. connect probes the system path
 * and sets a volatile connected flag from the status code. tryToTransmitButton refuses to send
 * until that flag is true, then looks the button up in keyMappings and posts the key name as JSON.
 * Probes and keys go through one OkHttp client that allows a single request per host, so they are
 * served in the order they were enqueued. Results come back on OkHttp threads and are only logged
 * through EventsHelper, so callers learn nothing about a key's fate.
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends Philips TV keys over the TV's JointSpace HTTP API (version 1, port 1925, no pairing):
 * connecting reads /1/system, and a key is posted to /1/input/key as {"key":"VolumeUp"}. Android
 * Philips TVs that lack it are reached through the fallbacks of ConnectFragment.
 */
public class PhilipsRemote implements IRemoteControl {

    /**
     * Maps app button codes to JointSpace key names. Unmapped buttons are never sent.
     */
    private static Map<String, String> keyMappings = new HashMap<>();

    static {
        // Filled once when the class loads and never changed afterwards, so every instance reads
        // the same table without locking.
        keyMappings.put(ButtonKeyCode.POWER.getValue(), "Standby");

        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), "Digit0");
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), "Digit1");
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), "Digit2");
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), "Digit3");
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), "Digit4");
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), "Digit5");
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), "Digit6");
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), "Digit7");
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), "Digit8");
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), "Digit9");

        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), "CursorLeft");
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), "CursorRight");
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), "CursorUp");
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), "CursorDown");
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), "Confirm");
        keyMappings.put(ButtonKeyCode.HOME.getValue(), "Home");
        keyMappings.put(ButtonKeyCode.MENU.getValue(), "Options");
        keyMappings.put(ButtonKeyCode.BACK.getValue(), "Back");

        keyMappings.put(ButtonKeyCode.TV.getValue(), "WatchTV");
        keyMappings.put(ButtonKeyCode.SEARCH.getValue(), "Find");
        keyMappings.put(ButtonKeyCode.SETTINGS.getValue(), "Adjust");
        keyMappings.put(ButtonKeyCode.INFO.getValue(), "Info");
        keyMappings.put(ButtonKeyCode.TELE_TXT.getValue(), "Teletext");
        keyMappings.put(ButtonKeyCode.SUBTITLE.getValue(), "Subtitle");

        // Play and play/pause both send PlayPause, a toggle on the TV.
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY_PAUSE.getValue(), "PlayPause");
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), "PlayPause");
        keyMappings.put(ButtonKeyCode.MEDIA_PAUSE.getValue(), "Pause");
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), "Stop");
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), "FastForward");
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), "Rewind");
        keyMappings.put(ButtonKeyCode.MEDIA_NEXT.getValue(), "Next");
        keyMappings.put(ButtonKeyCode.MEDIA_PREV.getValue(), "Previous");
        keyMappings.put(ButtonKeyCode.MEDIA_RECORD.getValue(), "Record");

        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), "VolumeUp");
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), "VolumeDown");
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), "Mute");
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), "ChannelStepUp");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "ChannelStepDown");

        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), "RedColour");
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), "GreenColour");
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), "YellowColour");
        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), "BlueColour");
    }

    /**
     * Content type of the key body; every mapped name is plain ASCII, so the UTF-8 charset changes
     * no bytes.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Fixed port that getUrl puts into every request.
     */
    private static final int port = 1925;
    private String ip;
    /**
     * Only changed by updateConnectionRetries and resetConnectionRetries; nothing in this class
     * reads it to decide whether to retry.
     */
    private int connectionRetries = 0;
    /**
     * Volatile because OkHttp callback threads write it and the caller's thread reads it in
     * tryToTransmitButton and isConnected.
     */
    private volatile boolean isConnected = false;
    /**
     * Only set through setDeviceName; the system answer is never parsed for a name.
     */
    private String deviceName;
    /**
     * Shared by the connect log calls and by the callbacks of every key sent.
     */
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * One request at a time, so keys reach the TV in the order pressed.
     */
    private final OkHttpClient client;

    public PhilipsRemote() {
        // Each instance gets its own Dispatcher, so the one-per-host limit covers only this
        // remote's requests. OkHttp's default allows five per host, which could let several keys
        // to the same TV run at once and arrive out of order.
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequestsPerHost(1);
        client = new OkHttpClient.Builder().dispatcher(dispatcher).build();
    }

    @Override
    public void init(Context context) {
        // The context must be an Orchestrator; any other Context makes this cast throw
        // ClassCastException, while null is ignored.
        setFirebaseAnalytics((Orchestrator) context);
    }

    /**
     * No long-lived resource to open or close: connect and tryToTransmitButton each build their
     * own requests.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * A 200 answer to /1/system counts as connected. Both outcomes are reported on an OkHttp
     * thread.
     */
    @Override
    public void connect(final String ip, final Context context, final ICallback connectionFinishCallback) {
        // Repeated here because connect may run without init, and the start event below needs the
        // instance.
        setFirebaseAnalytics((Orchestrator) context);
        // Stored before the probe so getUrl can build its URL; it stays set even when the probe
        // fails.
        this.ip = ip;

        final Bundle params = new Bundle();
        EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "try connect", "true");

        Request request = new Request.Builder().url(getUrl("system")).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A refused, unreachable or timed-out probe also clears a connected state left
                // from an earlier connect.
                isConnected = false;
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_philips", e.getMessage() + " failed connecting", "false");
                connectionFinishCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closed first to release the connection. The status code stays readable
                // afterwards because it belongs to the Response object, not the body.
                response.close();
                // Only 200 counts; another 2xx code such as 204 is reported as a failure.
                isConnected = response.code() == 200;
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_philips", "response code " + response.code(), String.valueOf(isConnected));
                if (isConnected) {
                    connectionFinishCallback.onSuccess();
                } else {
                    connectionFinishCallback.onFailure();
                }
            }
        });
    }

    /**
     * Returns true once the request is enqueued, not when the TV accepts it.
     */
    @Override
    public boolean tryToTransmitButton(RemoteButton button) {

        // Nothing is sent before a successful connect or after disconnect.
        if (!isConnected())
            return false;

        String keyCode = button.getKeyCode();

        if (isButtonTransmitValid(keyCode)) {
            final Bundle params = new Bundle();
            // Built by plain concatenation; for VOLUME_MUTE it is {"key":"Mute"}. No mapped name
            // contains a quote, so nothing needs escaping.
            String payload = "{\"key\":\"" + keyMappings.get(keyCode) + "\"}";
            Request request = new Request.Builder()
                    .url(getUrl("input/key"))
                    .post(RequestBody.create(payload, JSON))
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed key is only logged: isConnected stays true, so later presses keep
                    // being sent.
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_philips_key_event", e.getMessage() + " failed sending key", "false");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Closed so the pooled connection can carry the next key.
                    response.close();
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_philips_key_event", "response code " + response.code(), String.valueOf(response.isSuccessful()));
                }
            });
            return true;
        }

        return false;
    }

    private String getUrl(String path) {
        return "http://" + ip + ":" + port + "/1/" + path;
    }

    /**
     * Null, empty or unmapped codes are rejected, so nothing is sent for them.
     */
    private boolean isButtonTransmitValid(String keyCode) {
        return keyCode != null && keyCode.length() > 0 && keyMappings.containsKey(keyCode);
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Only the flag changes; the API keeps no session.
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
        // Grows without bound; the caller decides when to stop retrying and when to reset.
        connectionRetries++;
    }

    @Override
    public void resetConnectionRetries() {
        connectionRetries = 0;
    }

    /**
     * Only the first non-null activity's instance is kept; later calls never replace it.
     */
    private void setFirebaseAnalytics(Orchestrator activity) {
        if (activity != null && firebaseAnalytics == null)
            firebaseAnalytics = activity.getFirebaseAnalyticsInstance();
    }

    /**
     * This TV needs no pairing screen, so callers get null and must allow for it.
     */
    @Override
    public CustomizedPairingFragment.Listener getPairingListener() {
        return null;
    }
}
