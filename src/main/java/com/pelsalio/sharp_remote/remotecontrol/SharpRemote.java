/*
 * Turns app buttons into text commands on a single TCP socket to the TV. connect, every key send
 * and disconnect are submitted to one executor with a single worker. Opening the socket, each
 * write with its read of the answer, and closing therefore happen strictly in submission order,
 * and only that worker touches the socket. A volatile flag gates tryToTransmitButton on the
 * caller's thread: it is set once the socket opens and cleared by disconnect or by any send error.
 * Answers and connect outcomes are only logged to analytics.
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
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sends Sharp TV keys over the TV's IP control protocol: one TCP connection to port 10002, an
 * 8-character command per key ("RCKY" and the key number, padded with spaces) ended by a carriage
 * return, each answered by "OK" or "ERR". The TV's optional login is not used. Connecting, sending
 * and closing run in order on one background thread.
 */
public class SharpRemote implements IRemoteControl {

    /**
     * Maps app button codes to the TV's remote key numbers. VOLUME_UP maps to "33", so the command
     * sent is "RCKY33  \r". Unmapped buttons are never sent.
     */
    private static Map<String, String> keyMappings = new HashMap<>();

    static {
        // Filled once when the class loads. Every value has at most two digits, which fits the
        // four-character field padded in tryToTransmitButton.
        keyMappings.put(ButtonKeyCode.POWER.getValue(), "12");

        // Digits map to their own number, so KEYCODE_5 sends RCKY5 followed by three spaces.
        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), "0");
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), "1");
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), "2");
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), "3");
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), "4");
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), "5");
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), "6");
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), "7");
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), "8");
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), "9");

        keyMappings.put(ButtonKeyCode.INFO.getValue(), "13");
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), "15");
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), "16");
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), "17");
        keyMappings.put(ButtonKeyCode.MEDIA_PAUSE.getValue(), "18");
        keyMappings.put(ButtonKeyCode.MEDIA_PREV.getValue(), "19");
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), "20");
        keyMappings.put(ButtonKeyCode.MEDIA_NEXT.getValue(), "21");
        keyMappings.put(ButtonKeyCode.MEDIA_RECORD.getValue(), "22");
        keyMappings.put(ButtonKeyCode.SUBTITLE.getValue(), "27");
        keyMappings.put(ButtonKeyCode.LAST_CHANNEL.getValue(), "30");

        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), "31");
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), "32");
        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), "33");
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), "34");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "35");

        keyMappings.put(ButtonKeyCode.MENU.getValue(), "38");
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), "40");
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), "41");
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), "42");
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), "43");
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), "44");
        keyMappings.put(ButtonKeyCode.BACK.getValue(), "45");
        keyMappings.put(ButtonKeyCode.EXIT.getValue(), "46");

        // The TV's A, B, C and D keys are its red, green, blue and yellow keys.
        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), "50");
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), "51");
        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), "52");
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), "53");
    }

    /**
     * The TV's default IP control port; IP control must be switched on in the TV's settings.
     */
    private static final int port = 10002;
    /**
     * Serves as both the connect timeout and the read timeout, so a TV that does not answer a
     * command within 5000 ms makes readAnswer throw SocketTimeoutException.
     */
    private static final int TIMEOUT_MILLIS = 5000;
    private String ip;
    private int connectionRetries = 0;
    /**
     * Volatile because the executor thread writes it while the caller's thread reads it in
     * tryToTransmitButton.
     */
    private volatile boolean isConnected = false;
    private String deviceName;
    /**
     * Only read and written on the executor thread: replaced by each connect and set to null by
     * closeSocket.
     */
    private Socket socket;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * One thread at most, so commands go out in order; it ends when idle.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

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
     * Opens the control connection in the background; onSuccess or onFailure is called on that
     * background thread. A connection left from an earlier attempt is closed first.
     */
    @Override
    public void connect(final String ip, final Context context, final ICallback connectionFinishCallback) {
        // Repeated here because connect may run without init, and the start event needs the
        // instance.
        setFirebaseAnalytics((Orchestrator) context);
        this.ip = ip;

        final Bundle params = new Bundle();
        EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "try connect", "true");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor, so commands queued earlier have finished with the old
                // socket before it is closed.
                closeSocket();
                try {
                    Socket newSocket = new Socket();
                    // Waits at most TIMEOUT_MILLIS for the TCP handshake; a refused or timed-out
                    // attempt lands in the catch below.
                    newSocket.connect(new InetSocketAddress(ip, port), TIMEOUT_MILLIS);
                    newSocket.setSoTimeout(TIMEOUT_MILLIS);
                    // Assigned only after both calls succeed, so after a failed attempt socket
                    // stays null from closeSocket above.
                    socket = newSocket;
                    // Set before onSuccess, so the caller can already send keys from inside the
                    // callback.
                    isConnected = true;
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_sharp", "succeed connecting", "true");
                    connectionFinishCallback.onSuccess();
                } catch (IOException e) {
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_sharp", e.getMessage() + " failed connecting", "false");
                    e.printStackTrace();
                    connectionFinishCallback.onFailure();
                }
            }
        });
    }

    /**
     * Returns true once the command is queued, not when the TV answers. A connection that the TV
     * closed or that stops answering ends in isConnected false.
     */
    @Override
    public boolean tryToTransmitButton(RemoteButton button) {

        if (!isConnected())
            return false;

        String keyCode = button.getKeyCode();

        if (isButtonTransmitValid(keyCode)) {
            // %-4s left-aligns the key number in four characters: "1" gives "RCKY1   \r", 9 bytes
            // including the carriage return.
            final String command = String.format("RCKY%-4s\r", keyMappings.get(keyCode));
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bundle params = new Bundle();
                    try {
                        // ASCII covers every byte, since the command holds only letters, digits,
                        // spaces and the carriage return.
                        socket.getOutputStream().write(command.getBytes(StandardCharsets.US_ASCII));
                        // The task waits for the answer before ending, so the next queued command
                        // is written only after the TV replies or the read times out.
                        String answer = readAnswer(socket.getInputStream());
                        // Only an exact "OK" is logged as success; "ERR" or any other answer is
                        // logged as false but leaves the connection flag set.
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_sharp_key_event", answer, String.valueOf("OK".equals(answer)));
                    } catch (Exception e) {
                        // Any exception, including a read timeout, clears the flag, so later
                        // presses return false until connect runs again.
                        isConnected = false;
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_sharp_key_event", e.getMessage() + " failed sending key", "false");
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Reads the TV's answer up to its line end.
     */
    private String readAnswer(InputStream in) throws IOException {
        StringBuilder answer = new StringBuilder();
        int c;
        // Stops at the first CR or LF and returns the characters before it; the answer "OK\r"
        // yields "OK".
        while ((c = in.read()) != '\r' && c != '\n') {
            // End of stream before a line end means the TV closed the socket; throwing makes the
            // send task clear isConnected.
            if (c == -1) {
                throw new IOException("connection closed by the TV");
            }
            answer.append((char) c);
        }
        return answer.toString();
    }

    /**
     * Null, empty or unmapped codes are rejected, so nothing is queued for them.
     */
    private boolean isButtonTransmitValid(String keyCode) {
        return keyCode != null && keyCode.length() > 0 && keyMappings.containsKey(keyCode);
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Clears the flag at once; the connection is closed after the commands already queued.
     */
    @Override
    public void disconnect() {
        // Cleared before the close is queued, so presses after this call are refused while earlier
        // commands are still being sent.
        isConnected = false;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeSocket();
            }
        });
    }

    /**
     * Called only from executor tasks. A close error is printed and ignored, and the field is
     * cleared in every case.
     */
    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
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

    /**
     * Only the first non-null activity's instance is kept; later calls never replace it.
     */
    private void setFirebaseAnalytics(Orchestrator activity) {
        if (activity != null && firebaseAnalytics == null)
            firebaseAnalytics = activity.getFirebaseAnalyticsInstance();
    }

    @Override
    public CustomizedPairingFragment.Listener getPairingListener() {
        // No pairing screen for this TV, so callers get null.
        return null;
    }
}
