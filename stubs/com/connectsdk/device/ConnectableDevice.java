/*
 * Stand-in for ConnectSDK's ConnectableDevice: one TV found by the DiscoveryManager. connect()
 * opens, on a background thread, a TCP socket to the device's IP address and the port of its
 * control service: its first service that is not "DIAL", else its first service. A service's port
 * is the port of its SSDP LOCATION URL, so the TV serves there both its description XML (to an
 * HTTP "GET ...") and this line protocol (to "HELLO ..."). Listener callbacks run on the main
 * looper.
 *
 * Wire protocol: UTF-8 text lines ending in '\n'.
 *   app -> TV  "HELLO <NONE|FIRST_SCREEN|PIN_CODE|MIXED>"  first, with the setPairingType value
 *   TV -> app  "CAPABILITIES <name> <name> ..."  the TV's capability names, e.g.
 *              "CAPABILITIES KeyControl.Up MouseControl.Connect"; send it before READY. A TV that
 *              never sends it has every name in ALL_CAPABILITIES.
 *              "PAIRING_REQUIRED <FIRST_SCREEN|PIN_CODE|MIXED>" -> onPairingRequired
 *              "READY"           -> onDeviceReady; isConnected() is true from here on
 *              "PAIRING_FAILED"  -> the app hangs up, onConnectionFailed
 *              other lines are ignored
 *              end of stream or read error -> onDeviceDisconnected after READY, else
 *              onConnectionFailed
 *   connection refused / unreachable / 5 s timeout -> onConnectionFailed
 *   app -> TV  "PAIR <key>"        sendPairingKey
 *              "CANCEL_PAIRING"    cancelPairing; the app then hangs up
 *              "<Capability>.<method>[ <argument>]"  one per capability call, e.g. "KeyControl.up",
 *              "VolumeControl.setMute true", "TextInputControl.sendText 5",
 *              "Launcher.launchNetflix 70217913" (line breaks in the argument become spaces). The
 *              call's ResponseListener, if any, gets onSuccess(null) once the line is written, or
 *              onError when the device is not connected.
 * disconnect() and cancelPairing() hang up and report onDeviceDisconnected.
 * getCapability(X.class) returns a handle when the device has a capability named "X.<anything>".
 */
package com.connectsdk.device;

import com.connectsdk.core.Util;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PlaylistControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.ToastControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ConnectableDevice {

    /** The capabilities of a device whose TV sends no CAPABILITIES line. */
    public static final List<String> ALL_CAPABILITIES = Arrays.asList(
            "KeyControl.Up", "KeyControl.Down", "KeyControl.Left", "KeyControl.Right",
            "KeyControl.OK", "KeyControl.Back", "KeyControl.Home",
            "TVControl.Channel.Up", "TVControl.Channel.Down", "TVControl.3D.Set",
            "TextInputControl.Send", "PowerControl.Off",
            "PlaylistControl.Next", "PlaylistControl.Previous",
            "VolumeControl.UpDown", "VolumeControl.Mute.Set",
            "MediaControl.Play", "MediaControl.Pause", "MediaControl.Stop",
            "MediaControl.Rewind", "MediaControl.FastForward",
            "Launcher.Netflix", "Launcher.Netflix.Params", "Launcher.YouTube", "Launcher.YouTube.Params",
            "MediaPlayer.Display.Image", "MouseControl.Connect", "ExternalInputControl.Picker.Launch",
            "ToastControl.Show", "WebAppLauncher.Launch");

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static final int READY = 0;
    private static final int PAIRING_REQUIRED = 1;
    private static final int FAILED = 2;
    private static final int DISCONNECTED = 3;

    /** Writes the lines for every TV in order, off the caller's thread, and then hangs up. */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "connectsdk-writer");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final List<DeviceService> services = new CopyOnWriteArrayList<DeviceService>();
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<ConnectableDeviceListener>();
    private final Set<String> capabilities = new HashSet<String>(ALL_CAPABILITIES);
    private final Controls controls = new Controls();
    private final String ipAddress;
    private DeviceService.PairingType pairingType = DeviceService.PairingType.NONE;
    /** The connection being made or held; null when there is none. */
    private Socket socket;
    /** Its output, once HELLO is written. */
    private OutputStream out;
    private boolean ready;

    public ConnectableDevice(ServiceDescription description) {
        ipAddress = description.getIpAddress();
        addService(new DeviceService(description));
    }

    /** Adds a service, replacing one of the same name. */
    public void addService(DeviceService service) {
        services.remove(getServiceByName(service.getServiceName()));
        services.add(service);
    }

    public DeviceService getServiceByName(String name) {
        for (DeviceService service : services) {
            if (name != null && name.equals(service.getServiceName())) {
                return service;
            }
        }
        return null;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /** The first friendly name that a service's description gives, else the IP address. */
    public String getFriendlyName() {
        for (DeviceService service : services) {
            String name = service.getServiceDescription().getFriendlyName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        return ipAddress;
    }

    /**
     * The type is only stored here, for the HELLO line of the next connect(), and null becomes
     * NONE. ConnectSDK instead passes the type on to each of the device's services.
     */
    public synchronized void setPairingType(DeviceService.PairingType pairingType) {
        this.pairingType = pairingType == null ? DeviceService.PairingType.NONE : pairingType;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isConnected() {
        return ready;
    }

    public synchronized boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    public synchronized <T> T getCapability(Class<T> controllerClass) {
        for (String capability : capabilities) {
            if (capability.startsWith(controllerClass.getSimpleName() + ".")) {
                return controllerClass.cast(controls);
            }
        }
        return null;
    }

    /** Connects, or reports ready again when already connected. */
    public void connect() {
        final Socket started;
        synchronized (this) {
            if (socket != null) {
                if (ready) {
                    report(READY, null, null);
                }
                return;
            }
            started = new Socket();
            socket = started;
        }
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                read(started);
            }
        });
    }

    public void disconnect() {
        Socket current;
        synchronized (this) {
            current = socket;
        }
        if (hangUp(current)) {
            report(DISCONNECTED, null, null);
        }
    }

    public void sendPairingKey(String pairingKey) {
        send("PAIR " + pairingKey, null);
    }

    public void cancelPairing() {
        send("CANCEL_PAIRING", null);
        disconnect();
    }

    private int controlPort() {
        for (DeviceService service : services) {
            if (!"DIAL".equals(service.getServiceName())) {
                return service.getServiceDescription().getPort();
            }
        }
        return services.get(0).getServiceDescription().getPort();
    }

    private void read(Socket current) {
        ServiceCommandError error;
        try {
            current.connect(new InetSocketAddress(ipAddress, controlPort()), CONNECT_TIMEOUT_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(current.getInputStream(), StandardCharsets.UTF_8));
            String hello;
            synchronized (this) {
                hello = "HELLO " + pairingType.name() + "\n";
            }
            OutputStream stream = current.getOutputStream();
            stream.write(hello.getBytes(StandardCharsets.UTF_8));
            synchronized (this) {
                if (socket == current) {
                    out = stream;
                }
            }
            String line;
            while ((line = in.readLine()) != null && handle(current, line.trim())) {
                // next line
            }
            error = new ServiceCommandError(line != null ? "pairing failed" : "the TV hung up");
        } catch (IOException | RuntimeException e) {
            error = new ServiceCommandError("no connection to " + ipAddress + ": " + e);
        }
        boolean wasReady;
        synchronized (this) {
            wasReady = ready;
        }
        if (hangUp(current)) {
            report(wasReady ? DISCONNECTED : FAILED, null, error);
        }
    }

    /** Handles one line from the TV; returns false when pairing has failed. */
    private boolean handle(Socket current, String line) {
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        if ("CAPABILITIES".equals(parts[0])) {
            synchronized (this) {
                // The set is replaced without any onCapabilityUpdated call to listeners.
                // ConnectSDK reports capability changes through that callback.
                capabilities.clear();
                capabilities.addAll(Arrays.asList(arg.split("\\s+")));
            }
        } else if ("PAIRING_REQUIRED".equals(parts[0])) {
            for (DeviceService.PairingType type : DeviceService.PairingType.values()) {
                if (type.name().equals(arg)) {
                    report(PAIRING_REQUIRED, type, null);
                }
            }
        } else if ("READY".equals(parts[0])) {
            synchronized (this) {
                if (socket != current) {
                    return true;
                }
                ready = true;
            }
            report(READY, null, null);
        } else if ("PAIRING_FAILED".equals(parts[0])) {
            return false;
        }
        return true;
    }

    /** Drops the given connection if it is the current one, closing it after the queued lines. */
    private boolean hangUp(final Socket which) {
        synchronized (this) {
            if (which == null || which != socket) {
                return false;
            }
            socket = null;
            out = null;
            ready = false;
        }
        WRITER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    which.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        });
        return true;
    }

    /** Queues one line for the TV; the listener hears whether it could be written. */
    private void send(String line, final ResponseListener<Object> listener) {
        final byte[] bytes = (line.replace('\n', ' ').replace('\r', ' ') + "\n").getBytes(StandardCharsets.UTF_8);
        final OutputStream stream;
        synchronized (this) {
            stream = out;
        }
        WRITER.execute(new Runnable() {
            @Override
            public void run() {
                ServiceCommandError error = null;
                try {
                    if (stream == null) {
                        throw new IOException("not connected");
                    }
                    stream.write(bytes);
                    stream.flush();
                } catch (IOException e) {
                    error = new ServiceCommandError("could not send: " + e.getMessage());
                }
                if (listener != null) {
                    final ServiceCommandError outcome = error;
                    Util.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            if (outcome == null) {
                                listener.onSuccess(null);
                            } else {
                                listener.onError(outcome);
                            }
                        }
                    });
                }
            }
        });
    }

    private void report(final int event, final DeviceService.PairingType type, final ServiceCommandError error) {
        final DeviceService service = services.get(0);
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (ConnectableDeviceListener listener : listeners) {
                    if (event == READY) {
                        listener.onDeviceReady(ConnectableDevice.this);
                    } else if (event == PAIRING_REQUIRED) {
                        listener.onPairingRequired(ConnectableDevice.this, service, type);
                    } else if (event == FAILED) {
                        listener.onConnectionFailed(ConnectableDevice.this, error);
                    } else {
                        listener.onDeviceDisconnected(ConnectableDevice.this);
                    }
                }
            }
        });
    }

    /** The handle that getCapability returns: every call becomes one line to the TV. */
    private class Controls implements KeyControl, TVControl, TextInputControl, PowerControl, PlaylistControl,
            VolumeControl, MediaControl, Launcher, MediaPlayer, MouseControl, ExternalInputControl, ToastControl,
            WebAppLauncher {

        public KeyControl getKeyControl() { return this; }
        public void up(ResponseListener<Object> listener) { send("KeyControl.up", listener); }
        public void down(ResponseListener<Object> listener) { send("KeyControl.down", listener); }
        public void left(ResponseListener<Object> listener) { send("KeyControl.left", listener); }
        public void right(ResponseListener<Object> listener) { send("KeyControl.right", listener); }
        public void enter(ResponseListener<Object> listener) { send("KeyControl.enter", listener); }
        public void back(ResponseListener<Object> listener) { send("KeyControl.back", listener); }
        public void home(ResponseListener<Object> listener) { send("KeyControl.home", listener); }

        public TVControl getTVControl() { return this; }
        public void channelUp(ResponseListener<Object> listener) { send("TVControl.channelUp", listener); }
        public void channelDown(ResponseListener<Object> listener) { send("TVControl.channelDown", listener); }
        public void set3DEnabled(boolean on, ResponseListener<Object> listener) {
            send("TVControl.set3DEnabled " + on, listener);
        }

        public TextInputControl getTextInputControl() { return this; }
        public void sendText(String text) { send("TextInputControl.sendText " + text, null); }

        public PowerControl getPowerControl() { return this; }
        public void powerOff(ResponseListener<Object> listener) { send("PowerControl.powerOff", listener); }

        public PlaylistControl getPlaylistControl() { return this; }
        public void next(ResponseListener<Object> listener) { send("PlaylistControl.next", listener); }
        public void previous(ResponseListener<Object> listener) { send("PlaylistControl.previous", listener); }

        public VolumeControl getVolumeControl() { return this; }
        public void volumeUp(ResponseListener<Object> listener) { send("VolumeControl.volumeUp", listener); }
        public void volumeDown(ResponseListener<Object> listener) { send("VolumeControl.volumeDown", listener); }
        public void setMute(boolean mute, ResponseListener<Object> listener) {
            send("VolumeControl.setMute " + mute, listener);
        }

        public MediaControl getMediaControl() { return this; }
        public void play(ResponseListener<Object> listener) { send("MediaControl.play", listener); }
        public void pause(ResponseListener<Object> listener) { send("MediaControl.pause", listener); }
        public void stop(ResponseListener<Object> listener) { send("MediaControl.stop", listener); }
        public void rewind(ResponseListener<Object> listener) { send("MediaControl.rewind", listener); }
        public void fastForward(ResponseListener<Object> listener) { send("MediaControl.fastForward", listener); }

        public Launcher getLauncher() { return this; }
        public void launchNetflix(String contentId, ResponseListener<Object> listener) {
            send("Launcher.launchNetflix " + contentId, listener);
        }
        public void launchYouTube(String contentId, ResponseListener<Object> listener) {
            send("Launcher.launchYouTube " + contentId, listener);
        }
    }
}
