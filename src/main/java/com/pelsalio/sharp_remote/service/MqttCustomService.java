/*
 * Keeps one MQTT session to a TV at a set host and port, over plain TCP or over TLS with bundled
 * client certificates, depending on the transport protocol value. Callers set hostname, port,
 * protocol, client id and subscribe topic, then call createConnectionOptions and then connect with
 * a callback. connect builds a client and connects asynchronously, subscribes to the subscribe
 * topic and a broadcast wildcard, and reports through the callback. On secured protocols success
 * waits for an authentication exchange in which a pairing screen collects a PIN that is published
 * back. Incoming sourcelist payloads are queued for getMessage, and sendKey publishes to the topic
 * last set.
 */
package com.pelsalio.sharp_remote.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.navigation.NavDestination;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.common.EventsHelper;
import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.ui.connect.CustomizedPairingFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds mutable settings and one client at a time; connected is written both by callers and by
 * asynchronous client callbacks, and sendKey reads the publish topic field, so that field must be
 * set just before each send.
 */
public class MqttCustomService {
    /**
     * Used as both the store password and the key password for the two bundled keystores.
     */
    private static final String KEY_PASSWORD = "<KEYSTORE_PASSWORD>";

    private final Context context;
    /**
     * Default port, used in the connection URL and logged as "try_v" with each connect event.
     */
    private int mqttPort = 36669;
    /**
     * Values of 1001 and above select TLS; the default of 1 means plain tcp.
     */
    private int transportProtocol = 1;
    private int timeout = 1000;
    private String clientId;
    private String hostname;
    /**
     * On plain TCP this becomes true when connect succeeds; on secured protocols only after
     * authentication. It is cleared on connection loss, subscription failure and disconnect.
     */
    private boolean connected = false;
    /**
     * An empty value means no id has been generated yet; getClientUuid fills it on first use.
     */
    private String clientUUID = "";
    private MqttAndroidClient client;
    /**
     * FIFO of raw sourcelist payloads, filled by the client callback and drained by getMessage.
     */
    private Queue<String> incomingMessages = new LinkedList<String>();
    private MqttConnectOptions mqttConnectOptions;
    private String topicSubscribe;
    private String topicPublish;
    /**
     * Counts successful subscriptions in the current connect; connect issues exactly two, so a
     * value of 2 means both finished.
     */
    private int topicsSubscribedCounter = 0;
    private CustomizedPairingFragment.Listener pairingListener;
    /**
     * Last PIN from the pairing screen, stored even when it is empty.
     */
    private String pinCode;
    private Orchestrator orchestrator;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Caps failure-event logging across the instance's lifetime; nothing here resets it.
     */
    private int connectingAttempts = 0;

    /**
     * The context must be the Orchestrator activity, because it is cast here and later cast to
     * Activity for UI work; another type throws ClassCastException. The pairing listener is built
     * once, so getPairingListener always returns the same instance.
     */
    public MqttCustomService(Context context) {
        this.context = context;
        orchestrator = (Orchestrator) context;
        firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
        pairingListener = createPairingListener();
    }

    /**
     * Must run before connect, which dereferences these options; without it the
     * NullPointerException is caught in connect and reported as failure. A persistent session
     * (clean session off) keeps subscriptions on the broker for this client id between
     * connections.
     */
    public void createConnectionOptions(String userName, String password) {
        mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setUserName(userName);
        mqttConnectOptions.setPassword(password.toCharArray());
        mqttConnectOptions.setHttpsHostnameVerificationEnabled(false);
        mqttConnectOptions.setMaxInflight(100);
        mqttConnectOptions.setConnectionTimeout(5);
        mqttConnectOptions.setCleanSession(false);
        mqttConnectOptions.setKeepAliveInterval(90);
    }

    /**
     * The flags are reset even when disconnect throws, and a second call with no client only
     * resets them.
     */
    public void disconnect() {
        try {
            if (client != null)
                client.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        client = null;
        connected = false;
    }

    public void connect(final ICallback onConnectionFinishCallback) {
        Log.i("TAG", "connecting mqtt " + connectingAttempts);
        Bundle params = new Bundle();
        // Each connect counts its own two subscriptions.
        topicsSubscribedCounter = 0;
        client = createClient();
        if (client != null) {
            try {

                // Secured mode loads the CA truststore and the client keystore from raw resources;
                // both streams are closed once the socket factory is built, because loading has
                // already read them. A key failure is logged inside getSSLSocketFactory, which
                // then returns null.
                if (isSecuredTransportProtocol()) {
                    InputStream ca = context.getResources().openRawResource(R.raw.remoteca);
                    InputStream pk = context.getResources().openRawResource(R.raw.remoteclientmobile);
                    mqttConnectOptions.setSocketFactory(getSSLSocketFactory(pk, ca, KEY_PASSWORD,
                            KEY_PASSWORD));
                    if (ca != null) {
                        try {
                            ca.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (pk != null) {
                        try {
                            pk.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // This bundle is shared by every event of this attempt, tagging each with the port
                // and protocol.
                params.putString("try_v", String.valueOf(mqttPort));
                params.putString("v_protocol", String.valueOf(transportProtocol));

                String topic = "/mobile/" + getClientUuid();
                // Sets a retained, empty last-will message on this client's topic, which the
                // broker publishes if the client drops without a clean disconnect.
                mqttConnectOptions.setWill(topic, "".getBytes(), 0, true);

                client.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        Log.i("TAG", "connection lost");
                        connected = false;
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage msg) throws Exception {
                        // Secured connections finish only after the TV's authentication handshake
                        if (isSecuredTransportProtocol()) {
                            // Before authentication, the TV's topic decides the next step: a PIN
                            // request, a PIN verdict, or ordinary traffic.
                            if (!connected) {
                                if (topic.endsWith("/ui_service/data/authentication")) {
                                    navToPinRequestFragment();
                                } else if (topic.endsWith("/ui_service/data/authenticationcode")) {
                                    // Example: a payload containing "result":100 means a rejected
                                    // PIN and shows the snackbar; any other authenticationcode
                                    // payload completes the connection.
                                    if (!msg.toString().contains("\"result\":100")) {
                                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_mqtt_connect_event_secured", "succeed connecting", "true");
                                        connected = true;
                                        onConnectionFinishCallback.onSuccess();
                                    } else {
                                        handleWrongAuthCode();
                                    }
                                } else if (!topic.contains("/ui_service/data/authentication") && topicsSubscribedCounter >= 2) {
                                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_mqtt_connect_event_secured", "succeed connecting", "true");
                                    connected = true;
                                    onConnectionFinishCallback.onSuccess();
                                }
                            }
                        }
                        // Sourcelist messages that arrive before connected becomes true are
                        // dropped, not queued.
                        if (isConnected() && topic.endsWith("sourcelist")) {
                            incomingMessages.add(msg.toString());
                        }
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
                client.connect(mqttConnectOptions, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.i("TAG", "connect succeed");
                        // Secured sessions stay unconnected here until the authentication exchange
                        // in messageArrived completes.
                        if (!isSecuredTransportProtocol()) {
                            connected = true;
                        }

                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_mqtt_connect_event", "succeed connecting", "true");
                        // Unsubscribing first clears subscriptions that the persistent session may
                        // have kept before the two new ones are counted.
                        unsubscribeTopic(getTopicSubscribe());
                        unsubscribeTopic("/remoteapp/mobile/broadcast/#");
                        subscribeTopic(onConnectionFinishCallback, getTopicSubscribe());
                        subscribeTopic(onConnectionFinishCallback, "/remoteapp/mobile/broadcast/#");
                        if (isSecuredTransportProtocol()) {
                            // Requests sent right after starting the subscriptions; initCalls
                            // leaves the publish topic set to its last request.
                            initCalls();
                        }

                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        // Failures are logged only while the counter is 0 through 5, so at most
                        // six failure events per instance; onFailure is still called every time.
                        if (connectingAttempts <= 5) {
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_mqtt_connect_event", exception.getMessage()
                                    + " " + mqttPort + " " + transportProtocol, "false");
                            connectingAttempts++;
                        }
                        onConnectionFinishCallback.onFailure();
                    }
                });
            } catch (Exception e) {
                connected = false;
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_mqtt_connect_event", e.getMessage() + " - couldn't connect " + mqttPort + " " + transportProtocol, "false");
                onConnectionFinishCallback.onFailure();
            }
        } else {
            connected = false;
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_mqtt_connect_event", "failed create client", "false");
            onConnectionFinishCallback.onFailure();
        }
    }

    /**
     * The snackbar is built on the calling thread but shown on the UI thread; an already visible
     * one is dismissed and shown again so repeated wrong PINs stay visible.
     */
    private void handleWrongAuthCode() {
        Snackbar snackbar = Snackbar.make(((Activity) context).findViewById(android.R.id.content).getRootView(), "", Snackbar.LENGTH_LONG).setAction("No action", null);

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (snackbar.isShown())
                    snackbar.dismiss();
                snackbar.setText("Wrong auth number");
                snackbar.show();
            }
        });
    }

    private void navToPinRequestFragment() {
        NavDestination currentDest = orchestrator.getNavigation().getCurrentDestination();
        // Returns early if the pairing screen is already showing, so repeated authentication
        // messages do not navigate again.
        if (currentDest != null && (currentDest.getId() == R.id.nav_pairing)) {
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The remote type is set before navigating so the pairing screen opens with it
                // already in place.
                orchestrator.setRemoteType(RemoteType.HISENSE.getValue());
                orchestrator.getNavigation().navigate(R.id.nav_pairing);
            }
        });
    }

    /**
     * Each request sets the publish topic and then sends an empty JSON object; the order matters
     * because sendKey reads the field at call time. Afterwards the topic still points at
     * appversion.
     */
    private void initCalls() {
        setTopicPublish("/remoteapp/tv/ui_service/" + getClientId() + "/actions/sourcelist");
        sendKey("{}");
        setTopicPublish("/remoteapp/tv/ui_service/" + getClientId() + "/actions/gettvstate");
        sendKey("{}");
        setTopicPublish("/remoteapp/tv/ui_service/" + getClientId() + "/actions/capability");
        sendKey("{}");
        setTopicPublish("/remoteapp/tv/ui_service/" + getClientId() + "/actions/gettvinfo");
        sendKey("{}");
        setTopicPublish("/remoteapp/tv/ui_service/" + getClientId() + "/actions/getchannellistinfo");
        sendKey("{}");
        setTopicPublish("/remoteapp/tv/ui_service/" + getClientId() + "/actions/appversion");
        sendKey("{}");

    }

    /**
     * Only a non-empty PIN continues authentication; cancelling does nothing, so a secured connect
     * callback then gets no result from this path.
     */
    private CustomizedPairingFragment.Listener createPairingListener() {
        return new CustomizedPairingFragment.Listener() {
            @Override
            public void onPairingCompleted(String pinCode) {
                MqttCustomService.this.pinCode = pinCode;
                if (!TextUtils.isEmpty(pinCode)) {
                    continueAuthProtocolAfterPinInput(MqttCustomService.this.pinCode);
                }
            }

            @Override
            public void onPairingCancelled() {
            }
        };
    }

    public CustomizedPairingFragment.Listener getPairingListener() {
        return pairingListener;
    }

    /**
     * Example: PIN 1234 publishes {"authNum":"1234"} to the authenticationcode action; the TV's
     * verdict comes back on the data topic handled in messageArrived. This also overwrites the
     * publish topic.
     */
    private void continueAuthProtocolAfterPinInput(String pin) {
        JSONObject json = new JSONObject();
        try {
            json.put("authNum", pin);
            setTopicPublish("/remoteapp/tv/ui_service/" +
                    getClientId() + "/actions/authenticationcode");
            sendKey(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generated once and then kept, so the will topic stays the same across reconnects of this
     * instance.
     */
    private String getClientUuid() {
        if ("".equals(clientUUID)) {
            clientUUID = UUID.randomUUID().toString();
        }
        return clientUUID;
    }


    /**
     * Trust comes from a BKS store of CA certificates and identity from a PKCS12 client store,
     * both X509-managed; the TLS context uses the default randomness source. Any listed checked
     * exception is logged and yields null; other exceptions reach the caller.
     */
    private SSLSocketFactory getSSLSocketFactory(InputStream clientKeyStore,
                                                 InputStream trustKeyStore, String clientKeyStorePass, String trustKeyStorePass) {
        SSLSocketFactory sockFactory = null;
        KeyStore trustStore, keyStore;
        try {
            trustStore = KeyStore.getInstance("BKS");
            trustStore.load(trustKeyStore, trustKeyStorePass.toCharArray());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init(trustStore);

            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(clientKeyStore, clientKeyStorePass.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            keyManagerFactory.init(keyStore, clientKeyStorePass.toCharArray());
            SSLContext sslContext = SSLContext.getInstance("tls");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
                    null);
            sockFactory = sslContext.getSocketFactory();
        } catch (IOException | NoSuchAlgorithmException | UnrecoverableKeyException
                | KeyStoreException | KeyManagementException | CertificateException e) {
            Bundle params = new Bundle();
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "mqtt_create_key",
                    "failed key: " + e.getMessage(), "false");
            sockFactory = null;
        }
        return sockFactory;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Builds a client from the generated URL and client id. Its callback logs traffic and queues
     * sourcelist payloads whatever the connected state.
     */
    private MqttAndroidClient createClient() {
        MqttAndroidClient newClient = new MqttAndroidClient(context, generateConnectionURL(),
                getClientId());
        newClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Log.i("TAG", "connection lost");
                connected = false;
            }

            @Override
            public void messageArrived(String topic, MqttMessage msg) throws Exception {
                Log.i("TAG", "topic: " + topic + ", msg: " + new String(msg.getPayload()));
                if (topic.endsWith("sourcelist")) {
                    incomingMessages.add(msg.toString());
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.i("TAG", "msg delivered");
            }
        });
        return newClient;
    }

    /**
     * Returns the oldest queued payload and removes it, or null when nothing is waiting.
     */
    public String getMessage() {
        if (incomingMessages.size() > 0)
            return incomingMessages.poll();
        else
            return null;
    }

    /**
     * Does nothing without a client; unsubscribe errors are printed and ignored.
     */
    private void unsubscribeTopic(String topicToUnsubscribe) {
        if (client == null)
            return;
        try {
            client.unsubscribe(topicToUnsubscribe);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes at QoS 0. On plain TCP the second success completes the connect; on secured
     * protocols the counter only enables the success path in messageArrived. Each failing
     * subscription reports failure on its own.
     */
    private void subscribeTopic(final ICallback onConnectionFinishCallback, String topicToSubscribe) {
        Bundle params = new Bundle();
        try {
            client.subscribe(topicToSubscribe, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.w("Mqtt", "Subscribed!");
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "subscribe_topic_event",
                            "succeed connecting", "true");
                    topicsSubscribedCounter++;
                    if (topicsSubscribedCounter == 2 && !isSecuredTransportProtocol()) {
                        onConnectionFinishCallback.onSuccess();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "subscribe_topic_event",
                            "request failed", "false");
                    connected = false;
                    onConnectionFinishCallback.onFailure();
                }
            });
        } catch (MqttException e) {
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "subscribe_topic_event",
                    e.getMessage(), "false");
            connected = false;
            onConnectionFinishCallback.onFailure();
        }
    }


    /**
     * Checks the client's transport state, not the connected flag, so PIN and initial requests can
     * go out on secured links before authentication finishes. Without a connection the send is
     * only logged.
     */
    public void sendKey(String data) {
        Bundle params = new Bundle();
        if (client == null || !client.isConnected()) {
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_mqtt_key_event",
                    "client not connected", "false");
        } else {
            MqttMessage message = null;
            // Null data leaves the message null; any resulting publish exception is caught and
            // logged as a failed send.
            if (data != null) {
                message = new MqttMessage(data.getBytes());
            }
            boolean success = true;
            try {
                client.publish(getTopicPublish(), message);
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }
            if (success) {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_mqtt_key_event",
                        "success sending key", "true");
            } else {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_mqtt_key_event",
                        "failed sending key", "false");
            }
        }
    }

    private String generateConnectionURL() {
        if (isSecuredTransportProtocol()) {
            return "ssl://" + hostname + ":" + mqttPort;
        } else {
            return "tcp://" + hostname + ":" + mqttPort;
        }
    }

    // Protocol values from 1001 upwards use TLS with client certificates
    private boolean isSecuredTransportProtocol() {
        // For example 1000 selects plain tcp and 1001 selects TLS.
        return transportProtocol >= 1001;
    }

    private String getTopicSubscribe() {
        return topicSubscribe;
    }

    /**
     * Must be set before connect, which unsubscribes from and then subscribes to this topic.
     */
    public void setTopicSubscribe(String topicSubscribe) {
        this.topicSubscribe = topicSubscribe;
    }

    private String getTopicPublish() {
        return topicPublish;
    }

    /**
     * The next sendKey publishes here; initCalls and the PIN step also overwrite it.
     */
    public void setTopicPublish(String topicPublish) {
        this.topicPublish = topicPublish;
    }

    public int getMqttPort() {
        return mqttPort;
    }

    public void setMqttPort(int mqttPort) {
        this.mqttPort = mqttPort;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Overrides the flag directly, whatever the client's actual state.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getTransportProtocol() {
        return transportProtocol;
    }

    public void setTransportProtocol(int transportProtocol) {
        this.transportProtocol = transportProtocol;
    }

    public MqttAndroidClient getClient() {
        return client;
    }

    /**
     * Replaces the client used by sendKey, the subscription helpers and disconnect; the next
     * connect replaces it again.
     */
    public void setClient(MqttAndroidClient client) {
        this.client = client;
    }
}
