/*
 * Drives a Vizio TV over HTTPS with one OkHttp client. connect reuses a held auth token when the
 * TV still accepts it; otherwise it pairs in two steps. First, startPairing gets a request token
 * and challenge type and opens the PIN screen. Then the listener's pair sends the PIN with them
 * and stores the returned auth token. Every call attaches the token when one is held and reads the
 * answer through readItem, which judges success from the STATUS block and closes the response. The
 * token, request token and challenge type live in fields shared by these steps, so pair needs a
 * startPairing before it.
 */
package com.pelsalio.sharp_remote.remotecontrol;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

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
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends Vizio keys over the SmartCast REST API (HTTPS on port 7345). Connect asks the TV to show
 * a PIN (/pairing/start) and opens nav_pairing; the PIN typed there buys an auth token
 * (/pairing/pair), which goes in the AUTH header of every /key_command/. A later connect first
 * offers the token it holds (/state/device/power_mode), and pairs again only when the TV refuses it.
 */
public class VizioRemote implements IRemoteControl {

    /**
     * The one port that getUrl builds every URL on.
     */
    private static final int PORT = 7345;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Maps app button codes to SmartCast {codeset, code} pairs. Unmapped buttons are never sent.
     */
    private static Map<String, int[]> keyMappings = new HashMap<>();

    static {
        // Each value is {codeset, code}; tryToTransmitButton copies the two numbers into CODESET
        // and CODE.
        keyMappings.put(ButtonKeyCode.POWER.getValue(), new int[]{11, 2});

        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), new int[]{5, 0});
        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), new int[]{5, 1});
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), new int[]{5, 4});
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), new int[]{8, 0});
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), new int[]{8, 1});
        keyMappings.put(ButtonKeyCode.LAST_CHANNEL.getValue(), new int[]{8, 2});

        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), new int[]{3, 0});
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), new int[]{3, 1});
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), new int[]{3, 2});
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), new int[]{3, 7});
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), new int[]{3, 8});

        keyMappings.put(ButtonKeyCode.BACK.getValue(), new int[]{4, 0});
        keyMappings.put(ButtonKeyCode.HOME.getValue(), new int[]{4, 3});
        keyMappings.put(ButtonKeyCode.SUBTITLE.getValue(), new int[]{4, 4});
        keyMappings.put(ButtonKeyCode.INFO.getValue(), new int[]{4, 6});
        keyMappings.put(ButtonKeyCode.MENU.getValue(), new int[]{4, 8});
        // EXIT is in codeset 9, while BACK is in codeset 4, so the two buttons send different
        // keys.
        keyMappings.put(ButtonKeyCode.EXIT.getValue(), new int[]{9, 0});

        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), new int[]{2, 0});
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), new int[]{2, 1});
        keyMappings.put(ButtonKeyCode.MEDIA_PAUSE.getValue(), new int[]{2, 2});
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), new int[]{2, 3});
    }

    /**
     * Built per instance; the constructor throws IllegalStateException if TLS cannot be set up.
     */
    private final OkHttpClient client = createClient();
    private String deviceName;
    private String ip;
    private int connectionRetries = 0;
    /**
     * Set on OkHttp's callback thread and read by tryToTransmitButton on the caller's thread.
     */
    private volatile boolean isConnected = false;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Kept for the asynchronous steps: startPairing and pair read the package name from it, and
     * startPairing navigates with it.
     */
    private Context context;
    /**
     * The callback of the latest connect; pair reports to it, so a connect stays open across the
     * PIN screen.
     */
    private ICallback connectionCallback;
    /**
     * Set by startPairing from the TV's answer and sent back by pair; it is 0 when the answer had
     * none or no startPairing has run.
     */
    private int pairingRequestToken;
    /**
     * startPairing uses 1 when the TV's answer omits it; it is 0 before any startPairing.
     */
    private int challengeType;
    /**
     * Survives disconnect and network failures; it is cleared only when the TV refuses it or a
     * pairing returns none. put and the power check send it as the AUTH header.
     */
    private String authToken;

    private final CustomizedPairingFragment.Listener pairingListener = new CustomizedPairingFragment.Listener() {
        @Override
        public void onPairingCompleted(String pin) {
            // Uses the request token and challenge type from the last startPairing.
            pair(pin);
        }

        @Override
        public void onPairingCancelled() {
            // The connect stays unfinished, as with the other PIN remotes.
            EventsHelper.saveLogEvent(firebaseAnalytics, new Bundle(), "pairing_vizio_event", "pairing cancelled", "false");
        }
    };

    /**
     * The TV serves a self-signed certificate, so any certificate and host name is accepted. One
     * request at a time, so keys reach the TV in the order pressed.
     */
    private static OkHttpClient createClient() {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            // getInstance and init can throw NoSuchAlgorithmException and KeyManagementException;
            // both are GeneralSecurityException and are caught below.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, null);
            Dispatcher dispatcher = new Dispatcher();
            dispatcher.setMaxRequestsPerHost(1);
            return new OkHttpClient.Builder()
                    .dispatcher(dispatcher)
                    .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    })
                    .build();
        } catch (GeneralSecurityException e) {
            // Wrapped in an unchecked exception so that the field initializer can call this
            // method; the exception fails the constructor.
            throw new IllegalStateException(e);
        }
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
     * onSuccess or onFailure is called on OkHttp's thread, after the PIN is typed when the TV has
     * shown one. The context must be an Activity that is an Orchestrator.
     */
    @Override
    public void connect(String ip, Context context, ICallback connectionCallback) {
        setFirebaseAnalytics((Orchestrator) context);
        this.ip = ip;
        this.context = context;
        this.connectionCallback = connectionCallback;
        final Bundle params = new Bundle();
        EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "try connect", "true");
        // Without a token, the check below is skipped and pairing starts at once.
        if (authToken == null) {
            startPairing(params);
            return;
        }
        // A GET of the power state serves only to test whether the TV still honours the token; the
        // returned state is ignored.
        Request request = new Request.Builder().url(getUrl("state/device/power_mode")).header("AUTH", authToken).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // An unreachable TV fails the connect without trying to pair.
                connectFailed(params, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // readItem returns non-null only for a SUCCESS status, so any refusal, error or
                // unparsable body counts as a refused token.
                isConnected = readItem(response) != null;
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_vizio", "token kept", String.valueOf(isConnected));
                if (isConnected) {
                    connectionCallback.onSuccess();
                } else {
                    // Cleared before pairing so that put does not send the refused token with
                    // pairing/start or pairing/pair.
                    authToken = null;
                    startPairing(params);
                }
            }
        });
    }

    /**
     * Shared by the network failures of the token check and of pairing/start; it reports to the
     * latest connect's callback.
     */
    private void connectFailed(Bundle params, IOException e) {
        isConnected = false;
        EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_vizio", e.getMessage() + " failed connecting", "false");
        connectionCallback.onFailure();
    }

    /**
     * Asks the TV to show a PIN, then opens the PIN screen.
     */
    private void startPairing(final Bundle params) {
        JSONObject body = new JSONObject();
        try {
            // DEVICE_ID is the package name, and pair sends the same DEVICE_ID, so the TV can
            // match the two requests.
            body.put("DEVICE_ID", context.getPackageName()).put("DEVICE_NAME", Build.MODEL);
        } catch (JSONException e) {
            connectionCallback.onFailure();
            return;
        }
        put("pairing/start", body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                connectFailed(params, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-SUCCESS answer fails the connect without opening the PIN screen.
                JSONObject item = readItem(response);
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_vizio", "pairing started", String.valueOf(item != null));
                if (item == null) {
                    connectionCallback.onFailure();
                    return;
                }
                // optInt yields 0 for a missing field, and readItem supplies an empty ITEM when
                // the TV sent none, so a bare SUCCESS still opens the PIN screen.
                pairingRequestToken = item.optInt("PAIRING_REQ_TOKEN");
                challengeType = item.optInt("CHALLENGE_TYPE", 1);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((Orchestrator) context).getNavigation().navigate(R.id.nav_pairing);
                    }
                });
            }
        });
    }

    /**
     * Answers the TV's challenge with the PIN; a SUCCESS answer carries the auth token.
     */
    private void pair(String pin) {
        final Bundle params = new Bundle();
        JSONObject body = new JSONObject();
        try {
            // The PIN goes in RESPONSE_VALUE as a string; with org.json, a null PIN removes that
            // key instead of sending null.
            body.put("DEVICE_ID", context.getPackageName())
                    .put("CHALLENGE_TYPE", challengeType)
                    .put("RESPONSE_VALUE", pin)
                    .put("PAIRING_REQ_TOKEN", pairingRequestToken);
        } catch (JSONException e) {
            connectionCallback.onFailure();
            return;
        }
        put("pairing/pair", body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isConnected = false;
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_vizio_event", e.getMessage() + " failed pairing", "false");
                connectionCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject item = readItem(response);
                // A SUCCESS answer without AUTH_TOKEN yields null and counts as a failed pairing,
                // just like a refused PIN.
                authToken = (item == null) ? null : item.optString("AUTH_TOKEN", null);
                // The flag follows the token in both outcomes, so a failed pairing also clears any
                // earlier connection.
                isConnected = authToken != null;
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_vizio_event", "paired", String.valueOf(isConnected));
                if (isConnected) {
                    connectionCallback.onSuccess();
                } else {
                    // The token is now null, so the next connect starts pairing again.
                    connectionCallback.onFailure();
                }
            }
        });
    }

    /**
     * Returns true once the key is sent off, not when the TV accepts it.
     */
    @Override
    public boolean tryToTransmitButton(RemoteButton button) {
        if (!isConnected()) {
            return false;
        }
        String keyCode = button.getKeyCode();
        if (!isButtonTransmitValid(keyCode)) {
            return false;
        }
        final Bundle params = new Bundle();
        int[] key = keyMappings.get(keyCode);
        JSONObject body = new JSONObject();
        try {
            // For VOLUME_UP, {5, 1} becomes
            // {"KEYLIST":[{"CODESET":5,"CODE":1,"ACTION":"KEYPRESS"}]}.
            JSONObject keyPress = new JSONObject().put("CODESET", key[0]).put("CODE", key[1]).put("ACTION", "KEYPRESS");
            body.put("KEYLIST", new JSONArray().put(keyPress));
        } catch (JSONException e) {
            // If building the JSON fails, the key is reported as not sent, and nothing is
            // enqueued.
            return false;
        }
        // The path keeps its trailing slash in the URL.
        put("key_command/", body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_vizio_key_event", e.getMessage() + " failed sending key", "false");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The logged outcome comes from readItem, which also closes the response.
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_vizio_key_event", "success sending key", String.valueOf(readItem(response) != null));
            }
        });
        return true;
    }

    /**
     * Sends a PUT with the JSON body, and the auth token once paired.
     */
    private void put(String path, JSONObject body, Callback callback) {
        // Every write in this class is a PUT; only the token check in connect uses GET.
        Request.Builder request = new Request.Builder()
                .url(getUrl(path))
                .put(RequestBody.create(body.toString(), JSON));
        // During pairing the token is null, so pairing/start and pairing/pair go out without AUTH.
        if (authToken != null) {
            request.header("AUTH", authToken);
        }
        // Enqueued: the callback runs on OkHttp's thread, and the per-host limit keeps requests
        // one at a time.
        client.newCall(request.build()).enqueue(callback);
    }

    private String getUrl(String path) {
        return "https://" + ip + ":" + PORT + "/" + path;
    }

    /**
     * The ITEM of an answer whose STATUS.RESULT is SUCCESS (an empty one when it has none), or
     * null for any other answer. Closes the response.
     */
    private static JSONObject readItem(Response response) {
        try {
            // string() reads the whole body; an empty or non-JSON body throws JSONException and
            // yields null.
            JSONObject json = new JSONObject(response.body().string());
            // A missing STATUS or RESULT also throws JSONException and yields null; the comparison
            // ignores case.
            if (!"SUCCESS".equalsIgnoreCase(json.getJSONObject("STATUS").getString("RESULT"))) {
                return null;
            }
            JSONObject item = json.optJSONObject("ITEM");
            // An empty object still means success, so callers test for null, not for contents.
            return (item == null) ? new JSONObject() : item;
        } catch (IOException | JSONException e) {
            return null;
        } finally {
            // Runs on every path, including the early null return, so no response is left open.
            response.close();
        }
    }

    /**
     * Null, empty or unmapped codes are rejected, so nothing is sent for them.
     */
    private boolean isButtonTransmitValid(String keyCode) {
        return keyCode != null && keyCode.length() > 0 && keyMappings.containsKey(keyCode);
    }

    /**
     * Only the flag changes; the auth token is kept.
     */
    @Override
    public void disconnect() {
        // Because the token is kept, the next connect tries it before asking for a PIN.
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
        return pairingListener;
    }
}
