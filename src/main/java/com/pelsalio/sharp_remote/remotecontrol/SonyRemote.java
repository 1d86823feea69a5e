/*
 * Drives a Sony TV over its HTTP API on port 80 through one OkHttp client that runs at most one
 * request per host at a time. connect stores the ip, context and callback, then calls register
 * with no PIN. A 401 sends the user to the pairing screen, whose listener calls register again
 * with the typed PIN; a 200 stores the cookie and sets the connected flag. tryToTransmitButton
 * then posts each mapped key as a SOAP envelope with that cookie. The stored context and callback
 * belong to the latest connect and are reused by the PIN step, so pairing works only after a
 * connect.
 */
package com.pelsalio.sharp_remote.remotecontrol;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.common.ButtonKeyCode;
import com.pelsalio.sharp_remote.common.EventsHelper;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.ui.connect.CustomizedPairingFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
 * Sends Sony TV keys as IRCC codes over SOAP to /sony/IRCC. Connect registers this phone through
 * /sony/accessControl; when the TV answers 401 it shows a PIN, the remote opens nav_pairing, and
 * the PIN typed there completes the registration, whose auth cookie goes with every key.
 */
public class SonyRemote implements IRemoteControl {

    /**
     * The content type of the actRegister body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * The content type of the SOAP key envelope.
     */
    private static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

    /**
     * Sent as the SOAPACTION header; the inner quotes are part of the value.
     */
    private static final String SOAP_ACTION = "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"";

    /**
     * Maps app button codes to IRCC codes. Unmapped buttons are never sent.
     */
    private static Map<String, String> keyMappings = new HashMap<>();

    static {
        // Each value is placed verbatim inside IRCCCode; nothing in this class decodes it.
        keyMappings.put(ButtonKeyCode.POWER.getValue(), "AAAAAQAAAAEAAAAVAw==");

        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), "AAAAAQAAAAEAAAAAAw==");
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), "AAAAAQAAAAEAAAABAw==");
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), "AAAAAQAAAAEAAAACAw==");
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), "AAAAAQAAAAEAAAADAw==");
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), "AAAAAQAAAAEAAAAEAw==");
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), "AAAAAQAAAAEAAAAFAw==");
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), "AAAAAQAAAAEAAAAGAw==");
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), "AAAAAQAAAAEAAAAHAw==");
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), "AAAAAQAAAAEAAAAIAw==");
        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), "AAAAAQAAAAEAAAAJAw==");

        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), "AAAAAQAAAAEAAAAQAw==");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "AAAAAQAAAAEAAAARAw==");
        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), "AAAAAQAAAAEAAAASAw==");
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), "AAAAAQAAAAEAAAATAw==");
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), "AAAAAQAAAAEAAAAUAw==");
        keyMappings.put(ButtonKeyCode.LAST_CHANNEL.getValue(), "AAAAAQAAAAEAAAA7Aw==");

        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), "AAAAAQAAAAEAAAB0Aw==");
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), "AAAAAQAAAAEAAAB1Aw==");
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), "AAAAAQAAAAEAAAA0Aw==");
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), "AAAAAQAAAAEAAAAzAw==");
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), "AAAAAQAAAAEAAABlAw==");
        keyMappings.put(ButtonKeyCode.HOME.getValue(), "AAAAAQAAAAEAAABgAw==");
        // BACK and EXIT map to different codes here, so the TV receives distinct keys for them.
        keyMappings.put(ButtonKeyCode.BACK.getValue(), "AAAAAgAAAJcAAAAjAw==");
        keyMappings.put(ButtonKeyCode.EXIT.getValue(), "AAAAAQAAAAEAAABjAw==");
        keyMappings.put(ButtonKeyCode.INFO.getValue(), "AAAAAQAAAAEAAAA6Aw==");
        keyMappings.put(ButtonKeyCode.GUIDE.getValue(), "AAAAAQAAAAEAAAAOAw==");
        keyMappings.put(ButtonKeyCode.TV.getValue(), "AAAAAQAAAAEAAAAkAw==");
        keyMappings.put(ButtonKeyCode.TELE_TXT.getValue(), "AAAAAQAAAAEAAAA/Aw==");
        keyMappings.put(ButtonKeyCode.SUBTITLE.getValue(), "AAAAAgAAAJcAAAAoAw==");

        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), "AAAAAgAAAJcAAAAaAw==");
        keyMappings.put(ButtonKeyCode.MEDIA_PAUSE.getValue(), "AAAAAgAAAJcAAAAZAw==");
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), "AAAAAgAAAJcAAAAYAw==");
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), "AAAAAgAAAJcAAAAcAw==");
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), "AAAAAgAAAJcAAAAbAw==");
        keyMappings.put(ButtonKeyCode.MEDIA_NEXT.getValue(), "AAAAAgAAAJcAAAA9Aw==");
        keyMappings.put(ButtonKeyCode.MEDIA_PREV.getValue(), "AAAAAgAAAJcAAAA8Aw==");
        keyMappings.put(ButtonKeyCode.MEDIA_RECORD.getValue(), "AAAAAgAAAJcAAAAgAw==");

        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), "AAAAAgAAAJcAAAAlAw==");
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), "AAAAAgAAAJcAAAAmAw==");
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), "AAAAAgAAAJcAAAAnAw==");
        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), "AAAAAgAAAJcAAAAkAw==");
    }

    /**
     * One request at a time, so keys reach the TV in the order pressed.
     */
    private final OkHttpClient client;
    /**
     * The TV's web server port.
     */
    private final int port = 80;
    private String deviceName;
    private String ip;
    private int connectionRetries = 0;
    /**
     * Set on OkHttp's callback thread and read by tryToTransmitButton on the caller's thread.
     */
    private volatile boolean isConnected = false;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Needed after connect returns: register reads the package name from it, and navToPairing
     * casts it to Activity and to Orchestrator.
     */
    private Context context;
    /**
     * The callback of the latest connect; the PIN step reports to it too, so register finishes a
     * connect that is still in progress.
     */
    private ICallback connectionCallback;
    /**
     * The "auth=..." cookie the TV set on registering; null while it set none.
     */
    private String authCookie;

    /**
     * Returned by getPairingListener; a completed PIN runs register again with that PIN, reusing
     * the context and callback of the last connect.
     */
    private final CustomizedPairingFragment.Listener pairingListener = new CustomizedPairingFragment.Listener() {
        @Override
        public void onPairingCompleted(String pin) {
            // A wrong PIN gets 401 again, which with a PIN fails the connect instead of reopening
            // pairing.
            register(pin);
        }

        @Override
        public void onPairingCancelled() {
            // The connect stays unfinished, as with the other PIN remotes.
            EventsHelper.saveLogEvent(firebaseAnalytics, new Bundle(), "pairing_sony_event", "pairing cancelled", "false");
        }
    };

    /**
     * With a per-host limit of 1, OkHttp holds later calls to the same TV until the earlier one
     * ends.
     */
    public SonyRemote() {
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequestsPerHost(1);
        client = new OkHttpClient.Builder().dispatcher(dispatcher).build();
    }

    @Override
    public void init(Context context) {
        setFirebaseAnalytics((Orchestrator) context);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * onSuccess or onFailure is called on OkHttp's thread, after the PIN when the TV asks for one.
     * The context must be an Activity that is an Orchestrator.
     */
    @Override
    public void connect(String ip, Context context, ICallback connectionCallback) {
        // The cast throws for a context that is not an Orchestrator, before any state is stored.
        setFirebaseAnalytics((Orchestrator) context);
        this.ip = ip;
        this.context = context;
        this.connectionCallback = connectionCallback;
        EventsHelper.saveLogEvent(firebaseAnalytics, new Bundle(), "pairing_start_event", "try connect", "true");
        // The first attempt sends no PIN; if the TV answers it with 200, the pairing screen is
        // never shown.
        register(null);
    }

    /**
     * Calls actRegister, with the PIN as Basic credentials once there is one. 200 connects, 401
     * without a PIN opens the pairing screen, and anything else fails the connect.
     */
    private void register(final String pin) {
        final Bundle params = new Bundle();
        String body;
        try {
            // The client id is the app's package name, the same on every phone, and the phone's
            // model is the nickname.
            JSONObject clientInfo = new JSONObject()
                    .put("clientid", context.getPackageName())
                    .put("nickname", Build.MODEL)
                    .put("level", "private");
            // This list asks for the WOL function and becomes the second entry of params.
            JSONArray functions = new JSONArray().put(new JSONObject().put("value", "yes").put("function", "WOL"));
            // The params array holds the client info first and the function list second.
            body = new JSONObject()
                    .put("id", 1)
                    .put("method", "actRegister")
                    .put("version", "1.0")
                    .put("params", new JSONArray().put(clientInfo).put(functions))
                    .toString();
        } catch (JSONException e) {
            // A build error fails the connect at once, on the caller's thread rather than
            // OkHttp's.
            connectionCallback.onFailure();
            return;
        }
        // The same POST to sony/accessControl is sent with and without a PIN; only the
        // Authorization header differs.
        Request.Builder request = new Request.Builder()
                .url(getUrl("sony/accessControl"))
                .post(RequestBody.create(body, JSON));
        if (pin != null) {
            // Basic credentials with an empty user name and the PIN as the password: for PIN 1234
            // the text encoded is ":1234". NO_WRAP keeps line breaks out of the header value.
            String credentials = Base64.encodeToString((":" + pin).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            request.header("Authorization", "Basic " + credentials);
        }
        // Enqueued, so connect returns at once and the outcome arrives on OkHttp's thread.
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network error clears the flag, so a failed reconnect stops key sending.
                isConnected = false;
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_sony", e.getMessage() + " failed connecting", "false");
                connectionCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing first frees the connection; the status and headers are still readable on
                // the Response afterward, and the body is never read.
                response.close();
                int code = response.code();
                // The outcome is logged as true only for 200, so a 401 that opens pairing is
                // logged as false.
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_sony", "response code " + code, String.valueOf(code == 200));
                if (code == 200) {
                    // Only one Set-Cookie value is read. The part before the first ';' is kept, so
                    // "auth=x; Path=/" becomes "auth=x".
                    String cookie = response.header("Set-Cookie");
                    // Without a cookie, the earlier value is kept, or stays null, and keys go out
                    // with whatever is held.
                    if (cookie != null) {
                        authCookie = cookie.split(";")[0];
                    }
                    isConnected = true;
                    connectionCallback.onSuccess();
                } else if (code == 401 && pin == null) {
                    navToPairing();
                } else {
                    isConnected = false;
                    connectionCallback.onFailure();
                }
            }
        });
    }

    /**
     * OkHttp calls back on a worker thread, and Android navigation must run on the UI thread,
     * hence runOnUiThread; the cast throws if the context is not an Activity.
     */
    private void navToPairing() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Orchestrator) context).getNavigation().navigate(R.id.nav_pairing);
            }
        });
    }

    /**
     * Returns true once the key is sent off, not when the TV accepts it.
     */
    @Override
    public boolean tryToTransmitButton(RemoteButton button) {
        // Only the flag gates sending; a cookie the TV no longer accepts is not detected here and
        // shows up only as a logged response code.
        if (!isConnected()) {
            return false;
        }
        String keyCode = button.getKeyCode();
        if (!isButtonTransmitValid(keyCode)) {
            return false;
        }
        final Bundle params = new Bundle();
        // Built by string concatenation; the mapped IRCC code is the only part that varies.
        String body = "<?xml version=\"1.0\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\">"
                + "<IRCCCode>" + keyMappings.get(keyCode) + "</IRCCCode>"
                + "</u:X_SendIRCC></s:Body></s:Envelope>";
        Request.Builder request = new Request.Builder()
                .url(getUrl("sony/IRCC"))
                .header("SOAPACTION", SOAP_ACTION)
                .post(RequestBody.create(body, XML));
        // With no cookie stored, the header is left off entirely rather than sent empty.
        if (authCookie != null) {
            request.header("Cookie", authCookie);
        }
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are only logged, and isConnected stays true.
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_sony_key_event", e.getMessage() + " failed sending key", "false");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is not needed, so the response is closed before its code is read.
                response.close();
                // isSuccessful is true for any 2xx code.
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_sony_key_event", "response code " + response.code(), String.valueOf(response.isSuccessful()));
            }
        });
        return true;
    }

    private String getUrl(String path) {
        return "http://" + ip + ":" + port + "/" + path;
    }

    /**
     * Null, empty or unmapped codes are rejected, so nothing is sent for them.
     */
    private boolean isButtonTransmitValid(String keyCode) {
        return keyCode != null && keyCode.length() > 0 && keyMappings.containsKey(keyCode);
    }

    /**
     * Only the flag changes; the auth cookie is kept.
     */
    @Override
    public void disconnect() {
        // A later connect still registers again from scratch with no PIN; the kept cookie is used
        // only by keys.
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
        // Never null, since this remote needs a PIN step.
        return pairingListener;
    }
}
