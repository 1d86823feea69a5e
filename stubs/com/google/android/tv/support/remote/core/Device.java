/*
 * Stand-in for the Android TV remote support library's Device: a connection to one TV, opened by
 * from() over TCP to the host and port of DeviceInfo.getUri() (port 6466 when the URI has none),
 * on a background thread. Listener callbacks run through the Handler given to from().
 *
 * Wire protocol: UTF-8 text lines ending in '\n'. The TV speaks first.
 *   TV -> app  "PAIRING_REQUIRED"          -> onPairingRequired (the app answers with SECRET)
 *              "CONNECTED"                 -> onConnected; isConnected() is true from here on
 *              "PAIRING_FAILED"            -> the app closes the socket, onConnectFailed
 *              any other line is ignored
 *              end of stream or read error -> onDisconnected after CONNECTED, onConnectFailed before
 *   connection refused / unreachable / 5 s timeout -> onConnectFailed
 *   app -> TV  "SECRET <secret>"           setPairingSecret
 *              "CANCEL_PAIRING"            cancelPairing; the app then closes the socket
 *              "KEY <keyCode> <action>"    sendKeyEvent (android.view.KeyEvent codes and actions)
 *              "INTENT <intent.toUri(0)>"  sendIntent
 * onConnecting is reported before the socket is opened; lines sent before it is open are dropped.
 * disconnect() and cancelPairing() close the socket and report onDisconnected once.
 * The Listener's other callbacks (IME, voice, configure, status, asset, exception) are never reported.
 */
package com.google.android.tv.support.remote.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Device {

    private static final int DEFAULT_PORT = 6466;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final DeviceInfo deviceInfo;
    private final Listener listener;
    private final Handler handler;
    private final Socket socket = new Socket();
    /** One writer thread keeps the lines in the order they were sent. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private OutputStream out;
    private boolean connected;
    private boolean closed;

    private Device(DeviceInfo deviceInfo, Listener listener, Handler handler) {
        this.deviceInfo = deviceInfo;
        this.listener = listener;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    /** Creates the Device and starts connecting to the TV described by deviceInfo. */
    public static Device from(Context context, DeviceInfo deviceInfo, Listener listener, Handler handler) {
        final Device device = new Device(deviceInfo, listener, handler);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                device.run();
            }
        }, "tv-remote-device");
        reader.setDaemon(true);
        reader.start();
        return device;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public synchronized boolean isConnected() {
        return connected && !closed;
    }

    public void setPairingSecret(String secret) {
        send("SECRET " + secret);
    }

    public void cancelPairing() {
        send("CANCEL_PAIRING");
        disconnect();
    }

    public void sendKeyEvent(int keyCode, int action) {
        send("KEY " + keyCode + " " + action);
    }

    public void sendIntent(Intent intent) {
        send("INTENT " + intent.toUri(0));
    }

    public void disconnect() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // Queued behind any lines still being written, then the socket is closed.
        writer.execute(new Runnable() {
            @Override
            public void run() {
                closeSocket();
            }
        });
        writer.shutdown();
        report(new Event() {
            @Override
            public void deliver(Device d) {
                listener.onDisconnected(d);
            }
        });
    }

    private void send(String line) {
        final byte[] bytes = (line.replace('\n', ' ').replace('\r', ' ') + "\n")
                .getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
            if (closed) {
                return;
            }
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        OutputStream target;
                        synchronized (Device.this) {
                            target = out;
                        }
                        if (target != null) {
                            target.write(bytes);
                            target.flush();
                        }
                    } catch (IOException e) {
                        closeSocket();
                    }
                }
            });
        }
    }

    private void run() {
        report(new Event() {
            @Override
            public void deliver(Device d) {
                listener.onConnecting(d);
            }
        });
        BufferedReader in;
        try {
            Uri uri = deviceInfo.getUri();
            int port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT;
            socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            synchronized (this) {
                out = socket.getOutputStream();
            }
        } catch (IOException | RuntimeException e) {
            closeSocket();
            endWithoutConnection();
            return;
        }
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (!handle(line.trim())) {
                    closeSocket();
                    endWithoutConnection();
                    return;
                }
            }
        } catch (IOException e) {
            // same as the end of the stream
        }
        closeSocket();
        final boolean wasConnected;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            wasConnected = connected;
        }
        writer.shutdown();
        report(new Event() {
            @Override
            public void deliver(Device d) {
                if (wasConnected) {
                    listener.onDisconnected(d);
                } else {
                    listener.onConnectFailed(d);
                }
            }
        });
    }

    /** Handles one line from the TV; returns false when the connection has failed. */
    private boolean handle(String line) {
        if ("PAIRING_REQUIRED".equals(line)) {
            report(new Event() {
                @Override
                public void deliver(Device d) {
                    listener.onPairingRequired(d);
                }
            });
        } else if ("CONNECTED".equals(line)) {
            synchronized (this) {
                connected = true;
            }
            report(new Event() {
                @Override
                public void deliver(Device d) {
                    listener.onConnected(d);
                }
            });
        } else if ("PAIRING_FAILED".equals(line)) {
            return false;
        }
        return true;
    }

    private void endWithoutConnection() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        writer.shutdown();
        report(new Event() {
            @Override
            public void deliver(Device d) {
                listener.onConnectFailed(d);
            }
        });
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void report(final Event event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                event.deliver(Device.this);
            }
        });
    }

    private interface Event {
        void deliver(Device d);
    }

    /** Receives a Device's events; override the ones you need. */
    public abstract static class Listener {

        public void onConnecting(Device device) {
        }

        public void onConnected(Device device) {
        }

        public void onConnectFailed(Device device) {
        }

        public void onDisconnected(Device device) {
        }

        public void onPairingRequired(Device device) {
        }

        public void onShowIme(Device device, EditorInfo editorInfo, boolean restarting, ExtractedText extractedText) {
        }

        public void onHideIme(Device device) {
        }

        public void onCompletionInfo(Device device, CompletionInfo[] completions) {
        }

        public void onStartVoice(Device device) {
        }

        public void onVoiceSoundLevel(Device device, int level) {
        }

        public void onStopVoice(Device device) {
        }

        public void onConfigureSuccess(Device device) {
        }

        public void onConfigureFailure(Device device, int code) {
        }

        public void onException(Device device, Exception exception) {
        }

        public void onDeveloperStatus(Device device, boolean enabled) {
        }

        public void onBugReportStatus(Device device, int code) {
        }

        public void onAsset(Device device, String name, Map<String, String> parameters, byte[] value) {
        }
    }
}
