/*
 * Drives a TV's remote-control WebSocket channel. connect opens a socket to the stored ip on a
 * given port, the inner listener reacts to the channel events that come back, and the send methods
 * write JSON commands once the channel is open. Port 8002 is used as a secure socket carrying a
 * pairing token, which is kept in SharedPreferences, read on each connect and saved from the first
 * secure connect message. isConnected is the shared state: only the listener sets it true,
 * disconnect and failures clear it, and sends are silently dropped while it is false. The caller
 * learns the outcome through the callback's onSuccess or onFailure.
 */
package com.pelsalio.sharp_remote.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.common.EventsHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungService {

    private static final int NORMAL_CLOSURE_STATUS = 1000;

    /**
     * Empty means no token is known, in which case the first secure connect message supplies one.
     */
    private String token = "";
    private String ip;
    /**
     * Client name shown to the TV, sent Base64-encoded in the URL on API 26 and above and sent raw
     * below that.
     */
    public String name = "SamsungTvRemote";
    private boolean isConnected = false;
    private ICallback onConnectionFinishCallback;

    private int port;
    private SamsungSocketListener listener;
    private OkHttpClient client;
    private WebSocket ws;
    private SharedPreferences sharedpref;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * The context must be an Orchestrator, because analytics come from it; any other Context
     * throws ClassCastException.
     */
    public SamsungService(Context context, String ip, SharedPreferences sharedPref) {
        this.ip = ip;
        this.sharedpref = sharedPref;
        this.firebaseAnalytics = ((Orchestrator) context).getFirebaseAnalyticsInstance();
    }

    public String getIp() {
        return ip;
    }

    /**
     * Port and callback are stored before the socket opens because the shared listener reads both
     * when events arrive. The client and listener are created once and reused, so later calls only
     * replace ws. The token is reloaded from preferences each time, so a token saved earlier goes
     * into the secure URL.
     */
    public void connect(ICallback connectionFinishCallback, int port) {

        Bundle bundle = new Bundle();
        EventsHelper.saveLogEvent(this.firebaseAnalytics, bundle, "pairing_start_event",
                String.valueOf(port), "true");

        this.port = port;
        this.onConnectionFinishCallback = connectionFinishCallback;

        this.token = sharedpref.getString("SAMSUNG_TOKEN_KEY", "");
        String url = generateUrl(isSsl());

        if (client == null) {
            client = getUnsafeOkHttpClient().build();
        }

        Request request = new Request.Builder()
                .url(url)
                .build();
        if (listener == null) {
            listener = new SamsungSocketListener();
        }
        ws = client.newWebSocket(request, listener);
    }

    /**
     * Only the secure URL carries the token, as a query parameter; the plain URL has just the
     * name.
     */
    private String generateUrl(boolean isSsl) {
        String serializedString = serializeString(name);
        String url;
        if (isSsl) {
            url = "wss://"
                    + ip
                    + ":"
                    + port
                    + "/api/v2/channels/samsung.remote.control?name="
                    + serializedString
                    + "&token=" + getToken();
        } else {
            url = "ws://"
                    + ip
                    + ":"
                    + port
                    + "/api/v2/channels/" +
                    "samsung.remote.control?name=" + serializedString;
        }
        return url;
    }

    private String serializeString(String str) {
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? Base64.getEncoder().encodeToString(str.getBytes())
                : str;
    }

    private boolean isSsl() {
        return port == 8002;
    }

    /**
     * After disconnect the stored token is also empty, so this returns "" until a new token is
     * saved.
     */
    private String getToken() {
        if ("".equals(token)) {
            token = sharedpref.getString("SAMSUNG_TOKEN_KEY", "");
        }
        return token;
    }

    /**
     * The token is cleared both in memory and in preferences, so the next secure connect pairs
     * again and takes a new token from the connect message.
     */
    public void disconnect() {
        setConnectionStatus(false);
        setToken("");

        if (ws != null) {
            ws.close(NORMAL_CLOSURE_STATUS, "disconnected");
        }
    }

    private void verifyConnectionResponse(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);

            String event = jsonObject.getString("event");
            if ("ms.channel.connect".equals(event)) {
                setConnectionStatus(true);

                if (this.onConnectionFinishCallback != null) {
                    this.onConnectionFinishCallback.onSuccess();
                    return;
                }

            } else {
                setConnectionStatus(false);

                if (this.onConnectionFinishCallback != null) {
                    this.onConnectionFinishCallback.onFailure();
                    return;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            setConnectionStatus(false);
            if (this.onConnectionFinishCallback != null) {
                this.onConnectionFinishCallback.onFailure();
            }
        }
    }

    /**
     * A token already loaded at connect is used as is, and the message is not read. Otherwise the
     * token comes from data.token. data is turned into a string and parsed again, which works
     * whether the TV sends an object or a JSON string. A missing token leaves isConnected false
     * and reports onFailure.
     */
    private void saveTokenFromConnectMessage(String message) {

        Bundle bundle = new Bundle();
        if (!"".equals(token)) {
            EventsHelper.saveLogEvent(this.firebaseAnalytics, bundle, "init_settings_event",
                    "token already init", "true");
            setConnectionStatus(true);
            if (this.onConnectionFinishCallback != null) {
                this.onConnectionFinishCallback.onSuccess();
            }
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(message);
            Object data = jsonObject.get("data");
            JSONObject inner = new JSONObject(String.valueOf(data));
            String token = inner.getString("token");
            EventsHelper.saveLogEvent(this.firebaseAnalytics, bundle, "init_settings_event",
                    "fetched token", "true");
            setToken(token);
            setConnectionStatus(true);
            if (this.onConnectionFinishCallback != null) {
                this.onConnectionFinishCallback.onSuccess();
                return;
            }

        } catch (JSONException e) {
            EventsHelper.saveLogEvent(this.firebaseAnalytics, bundle, "init_settings_event",
                    "unable to fetch token", "true");
            e.printStackTrace();
        }

        if (this.onConnectionFinishCallback != null) {
            System.out.println("error in token, disconnected");
            this.onConnectionFinishCallback.onFailure();
        }
    }

    /**
     * Saves the token together with the ip of the TV it came from, as two separate edits that
     * apply writes asynchronously.
     */
    private void setToken(String token) {
        sharedpref.edit().putString("SAMSUNG_TOKEN_KEY", token).apply();
        sharedpref.edit().putString("SAMSUNG_IP_KEY", ip).apply();
        this.token = token;
    }

    private void setConnectionStatus(boolean connectionStatus) {
        this.isConnected = connectionStatus;
    }

    private final class SamsungSocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            System.out.println("Receiving : " + response.message());
        }

        /**
         * Only the "event" field is read. A client-disconnect event drops the connection and the
         * token. Unauthorized and connect events count only before the channel is open, so repeats
         * after that are ignored. On the secure port a connect event goes through token handling;
         * on other ports it marks the channel open at once.
         */
        @Override
        public void onMessage(WebSocket webSocket, String text) {

            Bundle bundle = new Bundle();

            try {
                JSONObject jsonObject = new JSONObject(text);
                String event = jsonObject.getString("event");

                if ("ms.channel.clientDisconnect".equals(event)) {
                    disconnect();
                }

                else if ("ms.channel.unauthorized".equals(event) && !isConnected) {
                    if (onConnectionFinishCallback != null) {
                        onConnectionFinishCallback.onFailure();
                    }
                }

                else if ("ms.channel.connect".equals(event) && !isConnected) {
                    if (isSsl()) {
                        EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "open_connect_event",
                                "sec connect", "true");
                        saveTokenFromConnectMessage(text);
                    } else {
                        EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "open_connect_event",
                                "normal connect", "true");
                        setConnectionStatus(true);
                        if (onConnectionFinishCallback != null) {
                            onConnectionFinishCallback.onSuccess();
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            System.out.println("Receiving bytes : " + bytes.hex());
        }

        /**
         * Marks the channel closed so sends stop, and answers the server's close with status 1000
         * to finish the close handshake.
         */
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            isConnected = false;
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            System.out.println("Closing : " + code + " / " + reason);
        }

        /**
         * A failed attempt on the current port, such as a refused or timed out connection or a
         * refused handshake, fails the connect; a connection that drops afterwards is no longer
         * connected.
         */
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // connect overwrites port and callback while the listener is shared, so the port test
            // keeps a failing socket from an earlier port from reporting to the newer attempt's
            // callback.
            boolean wasConnected = isConnected;
            isConnected = false;
            if(t != null) {
                System.out.println("Error : " + t.getMessage());
                t.printStackTrace();
                if (!wasConnected && webSocket.request().url().port() == port) {
                    if (onConnectionFinishCallback != null) {
                        onConnectionFinishCallback.onFailure();
                    }
                }
            }
        }
    }

    // The TV serves a self-signed certificate on the secure port, so every certificate and host is accepted
    private static OkHttpClient.Builder getUnsafeOkHttpClient() {
        // Any failure while building the TLS context is rethrown unchecked and so propagates out
        // of connect.
        try {
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return new java.security.cert.X509Certificate[]{};
                        }
                    }
            };

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds
     * {"method":"ms.channel.emit","params":{"event":"ed.apps.launch","to":"host","data":{"action_type":"DEEP_LINK","appId":…,"metaTag":""}}}
     * to launch an app by id. Nothing is built or sent before the channel is open.
     */
    public void sendKeyAppEvent(String appId) {
        if (!isConnected) {
            return;
        }
        JSONObject data = new JSONObject();
        JSONObject params = new JSONObject();
        JSONObject launchData = new JSONObject();

        try {
            launchData.put("action_type", "DEEP_LINK");
            launchData.put("appId", appId);
            launchData.put("metaTag", "");

            params.put("event", "ed.apps.launch");
            params.put("to", "host");
            params.put("data", launchData);

            data.put("method", "ms.channel.emit");
            data.put("params", params);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCommand(data);
    }

    /**
     * One key press is a ms.remote.control message with Cmd "Click" and the key code as DataOfCmd.
     * Option is the string "false", not a boolean.
     */
    public void sendKeyEvent(String keyCode) {
        if (!isConnected) {
            return;
        }
        JSONObject data = new JSONObject();
        JSONObject params = new JSONObject();

        try {
            params.put("Cmd", "Click");
            params.put("DataOfCmd", keyCode);
            params.put("Option", "false");
            params.put("TypeOfRemote", "SendRemoteKey");

            data.put("method", "ms.remote.control");
            data.put("params", params);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(data);
    }

    /**
     * Sends only when connected and a socket exists; otherwise the command is dropped without any
     * error. The analytics event records the port as try_v.
     */
    private void sendCommand(JSONObject data) {
        Bundle bundle = new Bundle();
        bundle.putString("try_v",String.valueOf(port));
        if (isConnected && ws != null) {
            EventsHelper.saveLogEvent(this.firebaseAnalytics, bundle, "send_key_event",
                    "success sending key", "true");
            ws.send(data.toString());
        }
    }

    public boolean isConnected() {
        return isConnected;
    }
}
