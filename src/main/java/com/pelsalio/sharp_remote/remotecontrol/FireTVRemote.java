/*
 * Sends remote-control button presses to a device over an ADB network connection, as shell "input
 * keyevent" commands. connect opens the socket on a background task and authenticates with a key
 * pair kept in the app's files. It then opens one "shell:" stream and starts two threads: a send
 * loop that writes queued commands to that stream and a read loop that drains its output.
 * tryToTransmitButton only translates a button through the static key table and queues the
 * command, so it returns before anything is written. The isConnected flag, the stream and the
 * command queue are shared by the caller's thread, both loops and disconnect, which clears the
 * flag, stops the threads and closes the stream and connection.
 */
package com.pelsalio.sharp_remote.remotecontrol;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.common.ButtonKeyCode;
import com.pelsalio.sharp_remote.common.EventsHelper;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.ui.connect.CustomizedPairingFragment;
import com.connectsdk.core.Util;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.Closeable;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FireTVRemote implements IRemoteControl {

    /**
     * Maps each supported button key code to the Android key event number passed to "input
     * keyevent"; a button missing from this table is refused by tryToTransmitButton. Some entries
     * share a number: the play/pause, play and pause buttons all send "85".
     */
    private static Map<String, String> keyMappings = new HashMap<>();

    static {
        keyMappings.put(ButtonKeyCode.POWER.getValue(), "223");

        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), "7");
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), "8");
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), "9");
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), "10");
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), "11");
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), "12");
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), "13");
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), "14");
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), "15");
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), "16");

        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), "21");
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), "22");
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), "19");
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), "20");
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), "66");
        keyMappings.put(ButtonKeyCode.HOME.getValue(), "3");
        keyMappings.put(ButtonKeyCode.MENU.getValue(), "82");
        keyMappings.put(ButtonKeyCode.BACK.getValue(), "4");

        keyMappings.put(ButtonKeyCode.EXIT.getValue(), "170");
        keyMappings.put(ButtonKeyCode.LAST_CHANNEL.getValue(), "229");
        keyMappings.put(ButtonKeyCode.TV.getValue(), "178");
        keyMappings.put(ButtonKeyCode.SEARCH.getValue(), "84");
        keyMappings.put(ButtonKeyCode.GUIDE.getValue(), "172");
        keyMappings.put(ButtonKeyCode.THREE_D.getValue(), "206");
        keyMappings.put(ButtonKeyCode.SUBTITLE.getValue(), "175");

        keyMappings.put(ButtonKeyCode.INFO.getValue(), "165");

        keyMappings.put(ButtonKeyCode.MEDIA_PLAY_PAUSE.getValue(), "85");
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), "85");
        keyMappings.put(ButtonKeyCode.MEDIA_PAUSE.getValue(), "85");
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), "86");
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), "90");
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), "89");
        keyMappings.put(ButtonKeyCode.MEDIA_NEXT.getValue(), "87");
        keyMappings.put(ButtonKeyCode.MEDIA_PREV.getValue(), "88");
        keyMappings.put(ButtonKeyCode.MEDIA_RECORD.getValue(), "130");

        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), "24");
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), "25");
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), "164");
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), "166");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "167");

        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), "186");
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), "184");
        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), "183");
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), "185");


    }

    /**
     * TCP port the socket opens for the ADB connection; only the IP varies, and it comes from
     * connect.
     */
    private static final int port = 5555;
    private String ip;
    /**
     * Changed only by updateConnectionRetries and resetConnectionRetries; nothing else in this
     * class reads it.
     */
    private int connectionRetries = 0;
    /**
     * True from a successful ADB handshake until the next disconnect or the end of the read loop;
     * both loops and tryToTransmitButton depend on it.
     */
    private boolean isConnected = false;
    private String deviceName;
    private AdbConnection connection;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Hand-off between tryToTransmitButton, which adds, and the send thread, which blocks on take.
     * disconnect swaps in a new empty queue so commands still waiting are dropped, and the send
     * thread reads this field afresh on each pass.
     */
    private LinkedBlockingQueue<byte[]> commandQueue = new LinkedBlockingQueue<>();
    private Thread sendThread;
    private Thread readThread;
    /**
     * The single shell stream, written by the send loop and drained by the read loop; null until
     * connect succeeds and again after disconnect.
     */
    private AdbStream stream;

    @Override
    public void init(Context context) {
        // Only picks up the analytics instance, which needs the context to be an Orchestrator; the
        // connection itself is made in connect.
        setFirebaseAnalytics((Orchestrator) context);
    }

    /**
     * Nothing to start or stop here: the ADB session lasts from connect to disconnect.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * Starts a thread that writes each queued command to the shell stream for as long as
     * isConnected holds. take blocks until a command arrives, and an interrupt from stopSendLoop
     * ends that wait with an exception that is logged like a failed write; the loop then exits
     * once the flag is false. A failed write is logged and the loop goes on to the next command,
     * so the caller never hears of it.
     */
    private void startSendLoop()
    {
        if (sendThread == null)
        {
            sendThread = new Thread(new Runnable()
            {
                public void run()
                {
                    while (isConnected)
                    {
                        try
                        {
                                byte[] bytes = commandQueue.take();

                                stream.write(bytes);

                        }
                        catch(Exception e) {
                            Bundle params = new Bundle();
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_firetv_key_event", e.getMessage() + " failed sending key", "false");
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        sendThread.start();
    }

    /**
     * Drains shell output so the stream keeps flowing; output is dropped. Ends when the stream is
     * closed or nulled, or when a read throws, and then the remote is no longer connected, so a
     * stream that the device dropped takes no more keys.
     */
    private void startReadLoop()
    {
        if (readThread == null)
        {
            readThread = new Thread(new Runnable()
            {
                public void run()
                {
                    // Shell output is read and discarded until the stream closes
                    while ((stream != null) && (!stream.isClosed()))

                    {
                        try
                        {
                            stream.read();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            break;
                        }
                    }
                    isConnected = false;
                }
            });
        }
        readThread.start();
    }

    /**
     * Returns at once; the network work runs on a background task, and the outcome reaches
     * connectionFinishCallback on that background thread, not on the caller's.
     */
    @Override
    public void connect(final String ip, final Context context, final ICallback connectionFinishCallback) {

        setFirebaseAnalytics((Orchestrator) context);

        this.ip = ip;

        final Bundle params = new Bundle();
        EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "try connect", "true");

        Util.runInBackground(new Runnable() {

            @Override
            public void run() {
                try {

                    Socket socket = new Socket(ip, port);
                    AdbBase64 base64 = new AdbBase64() {
                        public String encodeToString(byte[] data) {
                            return Base64.encodeToString(data, Base64.NO_WRAP);
                        };
                    };
                    // The key pair is made once and kept in the app's files, so a device that
                    // allowed it knows it again at the next connect.
                    File privateKey = new File(context.getFilesDir(), "adbkey");
                    File publicKey = new File(context.getFilesDir(), "adbkey.pub");
                    AdbCrypto crypto;
                    // The stored pair is reused only when both files exist; if either is missing,
                    // a new pair is generated and written over both, so the device sees a new key.
                    if (privateKey.exists() && publicKey.exists()) {
                        crypto = AdbCrypto.loadAdbKeyPair(base64, privateKey, publicKey);
                    } else {
                        crypto = AdbCrypto.generateAdbKeyPair(base64);
                        crypto.saveAdbKeyPair(privateKey, publicKey);
                    }
                    connection = AdbConnection.create(socket, crypto);

                    params.putString("open_socket", "succeed open socket");

                    // Waits up to 5 seconds for the ADB handshake; a false result takes the
                    // failure branch below.
                    if (connection.connect(5, TimeUnit.SECONDS, false))
                    {
                        // The flag is set before the loops start because the send loop exits at
                        // once if it reads false.
                        isConnected = true;

                        // The stream must exist before startReadLoop, whose loop ends at once on a
                        // null stream.
                        stream = connection.open("shell:");


                        startSendLoop();
                        startReadLoop();

                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_firetv", "succeed connecting", "true");
                        connectionFinishCallback.onSuccess();
                    }
                    else
                    {

                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_firetv", "failed connecting", "false");
                        // disconnect does its closing on another background task, so that may
                        // still be running when onFailure is called.
                        disconnect();
                        connectionFinishCallback.onFailure();
                    }
                }
                catch (Exception e)
                {
                    // Any failure, from opening the socket to opening the stream, ends here; a
                    // null exception message is logged as the text "null".
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event_firetv", e.getMessage() + " failed connecting", "false");
                    disconnect();
                    e.printStackTrace();
                    connectionFinishCallback.onFailure();
                }
            }
        });
    }

    /**
     * Returns true as soon as a command is queued, not when it reaches the device, and false when
     * not connected or when the key code has no mapping. For a VOLUME_UP button the queued bytes
     * are the UTF-8 text "input keyevent 24 \n", whose newline makes the shell run the line.
     */
    @Override
    public boolean tryToTransmitButton(RemoteButton button) {

        if (!isConnected())
            return false;

        String keyCode = button.getKeyCode();

        if (isButtonTransmitValid(keyCode)) {

            final Bundle params = new Bundle();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("input keyevent ");
            stringBuilder.append(keyMappings.get(keyCode));
            stringBuilder.append(" \n");

            try
            {
                byte[] bytes = stringBuilder.toString().getBytes(StandardCharsets.UTF_8);

                // add does not block on this unbounded queue, and the success event is logged
                // here, before the send thread has written anything.
                commandQueue.add(bytes);
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_firetv_key_event", "success sending key", "true");
            }
            catch (Exception e)
            {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_firetv_key_event", e.getMessage() + " failed sending key", "false");
                e.printStackTrace();
            }

            return true;
        }

        return false;
    }

    /**
     * Rejects null, empty and unmapped key codes, so keyMappings.get above never yields null.
     */
    private boolean isButtonTransmitValid(String keyCode) {
        return keyCode != null && keyCode.length() > 0 && keyMappings.containsKey(keyCode);
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Clears the flag on the caller's thread so tryToTransmitButton refuses new keys at once, then
     * stops the threads and closes the stream and connection on a background task. The queue is
     * replaced synchronously, before that task runs.
     */
    @Override
    public void disconnect() {

        isConnected = false;
        Util.runInBackground(new Runnable() {

            @Override
            public void run() {
                stopSendLoop();
                stopReadLoop();

                // The stream is closed before the connection that carries it, which also ends the
                // read loop through its isClosed check or a failing read.
                safeClose(stream);
                stream = null;
                safeClose(connection);
                connection = null;
            }
        });
        commandQueue = new LinkedBlockingQueue<>();
    }

    /**
     * Closes a possibly null resource, printing and swallowing any exception so the cleanup steps
     * after it still run.
     */
    private void safeClose(Closeable closeable)
    {
        try
        {
            if (closeable != null) {
                closeable.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void stopSendLoop()
    {
        if (this.sendThread != null)
        {
            // The field is cleared before the interrupt so a later startSendLoop builds a new
            // thread.
            Thread current = this.sendThread;
            this.sendThread = null;
            current.interrupt();
        }
    }

    private void stopReadLoop()
    {
        if (this.readThread != null)
        {
            Thread current = this.readThread;
            this.readThread = null;
            current.interrupt();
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
        return this.ip;
    }

    @Override
    public int getConnectionRetries() {
        return connectionRetries;
    }

    @Override
    public void updateConnectionRetries() {
        this.connectionRetries++;
    }

    @Override
    public void resetConnectionRetries() {
        this.connectionRetries = 0;
    }

    /**
     * Keeps the first instance obtained: later calls change nothing, and a null activity leaves
     * the field unset.
     */
    private void setFirebaseAnalytics(Orchestrator activity) {
        if (activity != null && firebaseAnalytics == null)
            firebaseAnalytics = activity.getFirebaseAnalyticsInstance();
    }

    /**
     * This remote uses no pairing screen, so callers get null.
     */
    @Override
    public CustomizedPairingFragment.Listener getPairingListener() {
        return null;
    }
}
