/*
 * Drives a TV over HTTP: it learns the TV's protocol version and name from a device-description
 * XML, then posts key codes to the TV's remote-control endpoint. connect either parses a
 * description XML set beforehand or fetches one from the service location; if that fails it tries
 * once more against a fixed dd.xml URL on port 56790. A successful parse marks the remote
 * connected, after which tryToTransmitButton turns a button's key code into a numeric command and
 * sends it. The first key press is sprayed over every candidate port, and whichever port answers
 * with a 2xx becomes the only port used after that.
 */
package com.pelsalio.sharp_remote.remotecontrol;

import android.content.Context;
import android.os.Bundle;
import android.util.Xml;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.common.ButtonKeyCode;
import com.pelsalio.sharp_remote.common.EventsHelper;
import com.pelsalio.sharp_remote.common.Utils;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.ui.connect.CustomizedPairingFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VestelRemote implements IRemoteControl {

    private static final String VERSION_2 = "2.0";

    private static final String APPLICATION_URL = "Application-URL";

    private static final String V1_PATH = "vr/remote";

    private static final String V2_PATH = "SmartCenter";

    private static final MediaType PLAIN = MediaType.parse("text/plain; charset=utf-8");

    private static final MediaType XML = MediaType.parse("text/xml");

    /**
     * Candidate ports for key commands, tried in this order after the current port until one send
     * succeeds.
     */
    private static final int[] AVAILABLE_PORTS = new int[] {56791, 4660, 56789, 56797, 56793, 56795, 56790, 56792, 56794, 8008, 61089, 60694, 56852, 55616, 51820};

    /**
     * Static and filled once by the block below; a button whose key code is not a key here is
     * never sent, because isButtonTransmitValid rejects it.
     */
    private static Map<String, Integer> keyMappings = new HashMap<>();

    static {
        keyMappings.put(ButtonKeyCode.POWER.getValue(), 1012);
        keyMappings.put(ButtonKeyCode.MENU.getValue(), 1048);
        keyMappings.put(ButtonKeyCode.QMENU.getValue(), 1043);
        keyMappings.put(ButtonKeyCode.TV.getValue(), 1056);
        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), 1000);
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), 1001);
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), 1002);
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), 1003);
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), 1004);
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), 1005);
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), 1006);
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), 1007);
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), 1008);
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), 1009);
        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), 1016);
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), 1017);
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), 1032);
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), 1033);
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), 1053);
        keyMappings.put(ButtonKeyCode.ESCAPE.getValue(), 1037);
        keyMappings.put(ButtonKeyCode.BACK.getValue(), 1010);
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), 1013);
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), 1020);
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), 1019);
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), 1021);
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), 1022);
        keyMappings.put(ButtonKeyCode.THREE_D.getValue(), 1040);
        keyMappings.put(ButtonKeyCode.INFO.getValue(), 1018);
        keyMappings.put(ButtonKeyCode.INTERNET.getValue(), 1046);
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), 1027);
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), 1028);
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), 1025); // play
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY_PAUSE.getValue(), 1049);
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), 1024);
        keyMappings.put(ButtonKeyCode.MEDIA_RECORD.getValue(), 1051);
        keyMappings.put(ButtonKeyCode.MEDIA_OPEN.getValue(), 1057);
        keyMappings.put(ButtonKeyCode.SUBTITLE.getValue(), 1031); // subtitle
        keyMappings.put(ButtonKeyCode.LANGUAGE.getValue(), 1015);
        keyMappings.put(ButtonKeyCode.EPG.getValue(), 1047);
        keyMappings.put(ButtonKeyCode.TELE_TXT.getValue(), 1255);
        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), 1055);
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), 1050);
        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), 1052);
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), 1054);

        keyMappings.put(ButtonKeyCode.NETFLIX.getValue(), 0);
        keyMappings.put(ButtonKeyCode.YOUTUBE.getValue(), 1);
    }

    private String deviceName;
    private boolean isConnected;
    private String serviceLocation;
    private String serviceLocationXML;

    private int port;
    private String ip;

    private String dialVersion;

    private int connectionRetries = 0;
    /**
     * Counts retries inside one connect call; reset by connect and increased only by the wrapped
     * callback's onFailure, so each log line shows whether the fallback URL was used.
     */
    private int innerConnectionRetries = 0;

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Set only in a send's response callback on a 2xx answer; until then each press goes to every
     * candidate port, and afterwards only to the port that worked.
     */
    private boolean isSuccessTransmit = false;
    @Override
    public void init(Context context) {
        // The cast throws ClassCastException if the context is not an Orchestrator.
        setFirebaseAnalytics((Orchestrator) context);
    }

    private void setFirebaseAnalytics(Orchestrator context) {
        // Keeps the first non-null analytics instance; later calls with another context leave it
        // unchanged.
        if (context != null && firebaseAnalytics == null) {
            firebaseAnalytics = context.getFirebaseAnalyticsInstance();
        }
    }

    public void start() {

    }

    public void stop() {

    }

    /**
     * Stores the IP used later by getUrl and resets the inner retry count before the first
     * attempt.
     */
    public void connect(String ip, Context context,
                        ICallback onConnectionFinishCallback) {
        setFirebaseAnalytics((Orchestrator) context);
        this.ip = ip;
        this.innerConnectionRetries = 0;
        String url = "http://" + ip+ ":56790/dd.xml";
        Bundle bundle = new Bundle();

        EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "try_v", url, String.valueOf(true));
        // Wraps the caller's callback so one failure triggers exactly one fallback attempt; the
        // fallback gets the caller's callback directly, so a second failure ends the chain instead
        // of looping.
        ICallback callback = new ICallback() {
            @Override
            public void onSuccess() {
                onConnectionFinishCallback.onSuccess();
            }

            @Override
            public void onFailure() {
                innerConnectionRetries++;
                connectWithServiceLocationUrl(onConnectionFinishCallback, url);
            }
        };

        // A description XML supplied through setServiceLocationXML takes priority over fetching
        // one from serviceLocation.
        if (serviceLocationXML == null) {
            connectWithServiceLocationUrl(callback, serviceLocation);
        } else {
            connectWithServiceLocationXML(callback);
        }
    }

    private void connectWithServiceLocationXML(ICallback callback) {
        Bundle bundle = new Bundle();
        String xml = serviceLocationXML.trim();

        // Needs both a port from setPort and text that mentions dial_version; otherwise it fails
        // at once, which under connect leads to the dd.xml fallback.
        if (port == 0 || !xml.contains("dial_version")) {
            EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "open_connect_event", "port is empty, disconnecting", String.valueOf(false));
            if (callback != null) {
                callback.onFailure();
            }
        } else {
            // Cleared before parsing so the remote reads as connected only if resolveDialVersion
            // succeeds.
            isConnected = false;
            EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "open_connect_event", "trying to get dial from location xml", String.valueOf(true));
            resolveDialVersion(xml, callback);
        }
    }

    /**
     * The parameter shadows the field: the field is rewritten only when a scheme had to be added,
     * so the fallback URL, which already starts with http, never replaces it.
     */
    private void connectWithServiceLocationUrl(ICallback onConnectionFinishCallback, final String serviceLocation) {
        final Bundle params = new Bundle();
        // A null location fails straight away without any request; connect can pass null when no
        // service location was set.
        if (serviceLocation == null) {
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "serviceLocation is null. disconnecting...", String.valueOf(false));
            if (onConnectionFinishCallback != null) {
                onConnectionFinishCallback.onFailure();
            }
            return;
        }
        isConnected = false;
        String sl = serviceLocation;
        if (!sl.startsWith("http")) {
            sl = "http://" + sl;
            this.serviceLocation = sl;
        }
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(sl)
                .build();

        // Runs asynchronously; the callback is called from OkHttp's thread, not the caller's.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", e.getMessage(), String.valueOf(false));
                call.cancel();
                onConnectionFinishCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                params.putString("response_code", String.valueOf(response.code()));

                if (response.code() == 200) {
                    // The Application-URL header supplies the port for key commands; without it
                    // the response counts as a failure even if the body is fine.
                    String applicationUrl = response.header(APPLICATION_URL);
                    if (applicationUrl != null) {
                        try {
                            URI uri = new URI(applicationUrl);
                            // java.net.URI gives -1 when the Application-URL has no explicit
                            // port; that URL is then on HTTP's port 80.
                            port = uri.getPort() != -1 ? uri.getPort() : 80;
                        } catch (URISyntaxException e) {
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "failed parsing uri", String.valueOf(false));
                            response.close();
                            onConnectionFinishCallback.onFailure();
                            return;
                        }

                        ResponseBody body = response.body();
                        if (body != null) {
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "trying to get dial version", String.valueOf(true));
                            // body.string() reads the whole body; the XML is trimmed before
                            // parsing.
                            resolveDialVersion(body.string().trim(), onConnectionFinishCallback);
                        } else {
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "response body is null", String.valueOf(false));
                            onConnectionFinishCallback.onFailure();
                        }

                    } else {
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "response header is null", String.valueOf(false));
                        response.close();
                        onConnectionFinishCallback.onFailure();
                    }
                } else {
                    // Any status other than 200, redirects included, is treated as a failed
                    // connection.
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "response code is not 200: " + response.code(), String.valueOf(false));
                    response.close();
                    onConnectionFinishCallback.onFailure();
                }
            }
        });
    }

    /**
     * Parses the XML on the calling thread, which is OkHttp's callback thread when reached from a
     * fetch; sets dialVersion, deviceName and isConnected.
     */
    private void resolveDialVersion(String xml, final ICallback callback) {
        Bundle bundle = new Bundle();
        // Defaults to "1", so XML whose locale has no dial_version still connects and later uses
        // the version-1 path and quoting.
        dialVersion = "1";
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            // The document must open with a root element; anything else throws
            // XmlPullParserException and reports failure.
            parser.require(XmlPullParser.START_TAG, null, "root");

            // Walks the direct children of root; each child is fully consumed either by
            // parseDialVersionFromXml or by Utils.skipXmlTag, so the END_TAG that ends the loop
            // belongs to root.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("locale")) {
                    parseDialVersionFromXml(parser);
                } else {
                    Utils.skipXmlTag(parser);
                }
            }
            // Success is what sets isConnected; onSuccess is called only after it is set, so a
            // caller can send keys from inside the callback.
            if (dialVersion != null) {
                isConnected = true;
                EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "get_dial_event", "got dial version " + dialVersion + " " + innerConnectionRetries, String.valueOf(true));
                callback.onSuccess();
            } else {
                EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "get_dial_event", "no dial version", String.valueOf(false));
                callback.onFailure();
            }
        } catch (XmlPullParserException | IOException e) {
            EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "get_dial_event", e.getMessage(), String.valueOf(false));
            callback.onFailure();
        }
    }

    /**
     * Must be called with the parser on a locale start tag; returns with the parser on that
     * locale's end tag.
     */
    private void parseDialVersionFromXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "locale");

        while (parser.next()!= XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {

                case "dial_version":
                    // Only a text child counts; an empty element returns END_TAG here and keeps
                    // the previous value.
                    if (parser.next() == XmlPullParser.TEXT) {
                        dialVersion = parser.getText().trim();
                        // Moves past the text to the element's end tag so the loop's next() moves
                        // on to the next sibling.
                        parser.nextTag();
                    }
                    break;
                case "name":
                    if (parser.next() == XmlPullParser.TEXT) {
                        // The name from the XML overwrites any name set earlier through
                        // setDeviceName.
                        deviceName = parser.getText().trim();
                        parser.nextTag();
                    }
                    break;
                default:
                    Utils.skipXmlTag(parser);
                    break;
            }
        }
    }

    /**
     * The result says whether the key is mapped and the remote was connected, not whether the TV
     * got the command, because all sends are asynchronous.
     */
    public boolean tryToTransmitButton(RemoteButton button) {

        if (!isConnected()) {
            return false;
        }

        String keyCode = button.getKeyCode();

        // isSuccessTransmit is checked before each send but set only when a response arrives, so
        // sends queued before any reply all go out; for example, on the first press up to sixteen
        // requests can be queued, one for the current port and one for each of the fifteen
        // candidates.
        if (!isSuccessTransmit) {
            sendCommand(keyCode, port);
            for (int candidatePort: AVAILABLE_PORTS) {
                if (!isSuccessTransmit) {
                    sendCommand(keyCode, candidatePort);
                }
            }
            return isButtonTransmitValid(keyCode);
        } else {
            return sendCommand(keyCode, port);
        }
    }

    /**
     * Returns true once the request is queued; the outcome is known only inside the callback,
     * which logs it and, on success, fixes the port.
     */
    private boolean sendCommand(String keyCode, final int selectedPort) {
        if (isButtonTransmitValid(keyCode)) {
            final Bundle params = new Bundle();
            // Safe to unbox because isButtonTransmitValid has just checked the key exists.
            int command = keyMappings.get(keyCode);
            String url = getUrl(selectedPort);
            String payload = getPayload(command);

            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(payload, PLAIN);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            params.putString("v_protocol", dialVersion);
            // Logs the current and tried port together, for example "0 - 4660" when no port was
            // known yet and 4660 is being tried.
            params.putString("try_number", String.valueOf(port) + " - " + String.valueOf(selectedPort));
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "failed sending key " + e.getMessage(), String.valueOf(false));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int httpResponse = response.code();
                    params.putString("response_code", String.valueOf(httpResponse));
                    // Any of 200, 201 or 202 counts as delivered and pins this port for all later
                    // presses.
                    if (httpResponse == 200 || httpResponse == 201 || httpResponse == 202) {
                        // Several sends can answer 2xx; each one overwrites port, so the last
                        // reply to arrive decides the port used later.
                        VestelRemote.this.port = selectedPort;
                        isSuccessTransmit = true;
                        response.close();
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", String.valueOf(selectedPort) + " - success sending key", String.valueOf(true));
                    } else {
                        final ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            // Reads the body to the end so the connection is finished; the text
                            // itself is not used.
                            responseBody.string();
                        } else {
                            response.message();
                        }
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "failed sending key " + httpResponse, String.valueOf(false));
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Both forms carry the same element; version "2.0" quotes the attribute with single quotes,
     * any other version with double quotes, e.g. key 1012 gives <key code='1012'/> on version 2.0.
     */
    private String getPayload(int key) {
        if (VERSION_2.equals(dialVersion)) {
            return  "<?xml version='1.0' ?><remote><key code='" + key + "'/></remote>";
        }
        return "<?xml version=\"1.0\" ?><remote><key code=\"" + key + "\"/></remote>";
    }

    private String getUrl(int selectedPort) {
        String path = VERSION_2.equals(dialVersion) ? V2_PATH : V1_PATH;
        return "http://" + ip + ":" + selectedPort + "/apps/" + path;
    }

    private boolean isButtonTransmitValid(String keyCode) {
        // Null, empty and unmapped key codes all return false, so such buttons are never sent.
        return keyCode != null && keyCode.length() > 0 && keyMappings.containsKey(keyCode);
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void disconnect() {
        // Only clears the flag; port, dial version and isSuccessTransmit stay, so a later connect
        // and send reuse the port that worked before.
        isConnected = false;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceIp() {
        return ip;
    }

    /**
     * A counter separate from innerConnectionRetries; this class never raises it, only
     * updateConnectionRetries and resetConnectionRetries change it.
     */
    public int getConnectionRetries() {
        return connectionRetries;
    }

    public void updateConnectionRetries() {
        connectionRetries++;
    }

    @Override
    public void resetConnectionRetries() {
        this.connectionRetries = 0;
    }

    public String getServiceLocation() {
        return serviceLocation;
    }

    public void setServiceLocation(String serviceLocation) {
        this.serviceLocation = serviceLocation;
    }

    /**
     * Must be non-zero for the XML path in connect to be tried; the port from an Application-URL
     * header replaces it.
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * When set, connect parses this text instead of fetching the service location.
     */
    public void setServiceLocationXML(String serviceLocationXML) {
        this.serviceLocationXML = serviceLocationXML;
    }


    @Override
    public CustomizedPairingFragment.Listener getPairingListener() {
        return null;
    }

}
