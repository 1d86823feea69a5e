/*
 * Turns app button presses into Sky box key events sent over TCP. connect probes the ports in turn
 * on a single background thread and records the first one that accepts, then sets the connected
 * flag. tryToTransmitButton looks up the box code and queues sendKey on that same thread, so keys
 * wait behind a running connect and leave in press order. Each sendKey opens a fresh socket to the
 * recorded ip and port, answers the box's handshake, writes the key and closes. The ip, port and
 * flag are shared between the caller's thread and the worker thread.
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sends Sky box keys over the box's remote port. Each key opens its own connection: the box leads
 * a short handshake, then takes the key as a key-down and a key-up message of 8 bytes each.
 */
public class SkyQRemote implements IRemoteControl {

    /**
     * The remote ports of Sky Q boxes (49160) and of Sky+ HD and older Sky Q software (5900), in
     * the order connect tries them.
     */
    public static final int[] AVAILABLE_PORTS = {49160, 5900};

    /**
     * Maps app button codes to the box's key codes. Unmapped buttons are never sent; the box has
     * no volume keys, since its remote sets the TV's volume by infrared.
     */
    private static Map<String, Integer> keyMappings = new HashMap<>();

    static {
        // POWER has code 0, so a zero from this map is a real key rather than a missing one;
        // whether a key is absent is decided only through containsKey.
        keyMappings.put(ButtonKeyCode.POWER.getValue(), 0);
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), 1);
        keyMappings.put(ButtonKeyCode.BACK.getValue(), 2);
        // EXIT shares BACK's code 2, so both buttons send the same key.
        keyMappings.put(ButtonKeyCode.EXIT.getValue(), 2);
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), 6);
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), 7);
        keyMappings.put(ButtonKeyCode.SEARCH.getValue(), 10);
        keyMappings.put(ButtonKeyCode.GUIDE.getValue(), 11);
        // HOME shares GUIDE's code 11, so both buttons send the same key.
        keyMappings.put(ButtonKeyCode.HOME.getValue(), 11);
        keyMappings.put(ButtonKeyCode.INFO.getValue(), 14);
        keyMappings.put(ButtonKeyCode.TELE_TXT.getValue(), 15);

        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), 16);
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), 17);
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), 18);
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), 19);

        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), 32);
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), 33);
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), 34);
        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), 35);

        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), 48);
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), 49);
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), 50);
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), 51);
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), 52);
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), 53);
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), 54);
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), 55);
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), 56);
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), 57);

        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), 64);
        keyMappings.put(ButtonKeyCode.MEDIA_PAUSE.getValue(), 65);
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), 66);
        keyMappings.put(ButtonKeyCode.MEDIA_RECORD.getValue(), 67);
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), 69);
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), 71);
    }

    /**
     * Serves as the connect timeout in both connect and sendKey, and as the read timeout in
     * sendKey, so a silent box fails a probe or a key after 3 seconds.
     */
    private static final int TIMEOUT_MILLIS = 3000;
    /**
     * Set by connect before its probe runs; sendKey reads it later on the worker thread.
     */
    private String ip;
    /**
     * Written only when a probe succeeds, so after a failed connect it keeps its previous value,
     * which is 0 before any success.
     */
    private int port;
    /**
     * Nothing in this class reads it; the caller counts attempts through the three retry methods.
     */
    private int connectionRetries = 0;
    /**
     * Volatile because the worker thread sets it while tryToTransmitButton reads it on the
     * caller's thread.
     */
    private volatile boolean isConnected = false;
    private String deviceName;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * One thread at most, so keys go out in order; it ends when idle.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    @Override
    public void init(Context context) {
        // The cast throws ClassCastException for a context that is not an Orchestrator; a null
        // context passes the cast and is skipped.
        setFirebaseAnalytics((Orchestrator) context);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * Tries the ports of AVAILABLE_PORTS in the background and keeps the first that accepts a
     * connection; onSuccess or onFailure is called on that background thread.
     */
    @Override
    public void connect(final String ip, final Context context, final ICallback connectionFinishCallback) {
        setFirebaseAnalytics((Orchestrator) context);
        // The ip is stored before any port answers, so a failed connect leaves the new ip paired
        // with the old port.
        this.ip = ip;

        final Bundle params = new Bundle();
        EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "try connect", "true");

        // Runs on the single worker, so a connect waits for keys already queued, and keys pressed
        // after it wait for its probes.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (int availablePort : AVAILABLE_PORTS) {
                    // Try-with-resources closes the probe socket as soon as the block exits; the
                    // probe only proves that the port listens.
                    try (Socket socket = new Socket()) {
                        // Each unreachable port can cost up to TIMEOUT_MILLIS, so a box with
                        // neither port open fails after about 6 seconds.
                        socket.connect(new InetSocketAddress(ip, availablePort), TIMEOUT_MILLIS);
                        // The port is written before the flag, so any key accepted after the flag
                        // turns true uses this port.
                        port = availablePort;
                        isConnected = true;
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_sky", availablePort + " succeed connecting", "true");
                        // Called on the worker thread, before the probe socket is closed.
                        connectionFinishCallback.onSuccess();
                        return;
                    } catch (IOException e) {
                        // A failed port is only logged, and the loop goes on to the next port.
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_sky", availablePort + " " + e.getMessage() + " failed connecting", "false");
                    }
                }
                // Reached only when every port failed; it also clears a flag left true by an
                // earlier connect.
                isConnected = false;
                connectionFinishCallback.onFailure();
            }
        });
    }

    /**
     * Returns true once the key is queued, not when the box has it.
     */
    @Override
    public boolean tryToTransmitButton(RemoteButton button) {

        // The check runs on the caller's thread, so a disconnect after queuing does not stop a key
        // that is already queued.
        if (!isConnected())
            return false;

        String keyCode = button.getKeyCode();

        if (isButtonTransmitValid(keyCode)) {
            // The lookup is never null here because isButtonTransmitValid checked containsKey, so
            // the unboxing does not throw.
            final int code = keyMappings.get(keyCode);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bundle params = new Bundle();
                    try {
                        // A failure is only logged and does not clear isConnected, so later keys
                        // still try to connect.
                        sendKey(code);
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_sky_key_event", "success sending key", "true");
                    } catch (IOException e) {
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_sky_key_event", e.getMessage() + " failed sending key", "false");
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        // Reached for null, empty or unmapped codes, such as the volume keys, which this map
        // lacks.
        return false;
    }

    /**
     * Answers each short message of the box's handshake with its first bytes (12 for the version,
     * then 1); its first message of 24 bytes or more means that it takes keys. A key is the
     * key-event message 4, the down flag, two padding bytes and 0xE000 plus the code as 4 bytes.
     */
    private void sendKey(int code) throws IOException {
        // Opens a new connection for each key; the box speaks first, so the code reads before it
        // writes anything.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MILLIS);
            // Without a read timeout, a box that stops mid-handshake would block the single worker
            // and every key queued behind it.
            socket.setSoTimeout(TIMEOUT_MILLIS);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[1024];
            int echoLength = 12;
            int length;
            // Each read is treated as one message, and a read of 24 or more bytes ends the
            // handshake without a reply. For example, a 12-byte version message gets all 12 bytes
            // back, and a later 2-byte message gets 1 byte back.
            while ((length = in.read(buffer)) < 24) {
                if (length == -1) {
                    // End of stream before a long message means the box dropped the connection;
                    // the IOException reaches the logging in tryToTransmitButton.
                    throw new IOException("connection closed by the box");
                }
                out.write(buffer, 0, Math.min(echoLength, length));
                // Every message after the first gets only its first byte echoed.
                echoLength = 1;
            }
            // Byte 0 is the message type 4 and byte 1 is the down flag, 1 for pressed; bytes 2 to
            // 5 stay zero, and the key code fills the last two bytes.
            byte[] key = {4, 1, 0, 0, 0, 0, (byte) (0xE0 + code / 16), (byte) (code % 16)};
            out.write(key);
            // The same array is reused for key-up: only the down flag changes to 0, so both
            // messages carry the same code.
            key[1] = 0;
            out.write(key);
            // Flushes before the socket closes at the end of the try block.
            out.flush();
        }
    }

    /**
     * Null, empty or unmapped codes are rejected, so nothing is queued for them.
     */
    private boolean isButtonTransmitValid(String keyCode) {
        // The null test comes first, so length() is never called on null.
        return keyCode != null && keyCode.length() > 0 && keyMappings.containsKey(keyCode);
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Only the flag changes; no connection stays open between keys.
     */
    @Override
    public void disconnect() {
        // A key already queued on the worker is still sent; only later presses are refused.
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

    /**
     * Only the first non-null activity's instance is kept; later calls never replace it.
     */
    private void setFirebaseAnalytics(Orchestrator activity) {
        if (activity != null && firebaseAnalytics == null)
            firebaseAnalytics = activity.getFirebaseAnalyticsInstance();
    }

    @Override
    public CustomizedPairingFragment.Listener getPairingListener() {
        // This remote needs no PIN, so it has no pairing listener and callers get null.
        return null;
    }
}
