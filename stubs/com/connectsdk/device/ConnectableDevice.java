/*
 * Stand-in for ConnectSDK's ConnectableDevice: one TV found by the DiscoveryManager. connect()
 * opens a TCP socket, on a background thread, to the device's IP address and the port of its
 * control service: its first service that is not "DIAL", else its first service. A service's port
 * is the port of its SSDP LOCATION URL, so the TV serves both its description XML (HTTP GET) and
 * this line protocol on that port, telling them apart by the first line the app sends ("GET ..."
 * or "HELLO ..."). Listener callbacks run on the main looper.
 *
 * Wire protocol: UTF-8 text lines ending in '\n'.
 *   app -> TV  "HELLO <NONE|FIRST_SCREEN|PIN_CODE|MIXED>"  first, with the setPairingType value
 *   TV -> app  "CAPABILITIES <name> <name> ..."  the TV's capability names, e.g.
 *              "CAPABILITIES KeyControl.Up MouseControl.Connect"; send it before READY. A TV that
 *              never sends it has every name in ALL_CAPABILITIES. Changes -> onCapabilityUpdated
 *              "PAIRING_REQUIRED <FIRST_SCREEN|PIN_CODE|MIXED>" -> onPairingRequired
 *              "READY"           -> onDeviceReady; isConnected() is true from here on
 *              "PAIRING_FAILED"  -> the app closes the socket, onConnectionFailed
 *              other lines are ignored
 *              end of stream or read error -> onDeviceDisconnected after READY, else
 *              onConnectionFailed
 *   connection refused / unreachable / 5 s timeout -> onConnectionFailed
 *   app -> TV  "PAIR <key>"        sendPairingKey
 *              "CANCEL_PAIRING"    cancelPairing; the app then closes the socket
 *              "<Capability>.<method>[ <argument>]"  one per capability call, e.g. "KeyControl.up",
 *              "VolumeControl.setMute true", "TextInputControl.sendText 5",
 *              "Launcher.launchNetflix 70217913" (the argument is the rest of the line, line breaks
 *              turned into spaces). The call's ResponseListener, if any, gets onSuccess(null) once
 *              the line is written, or onError when the device is not connected.
 * disconnect() and cancelPairing() close the socket and report onDeviceDisconnected once.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectableDevice {

    /** The capabilities of a device whose TV sends no CAPABILITIES line. */
    public static final List<String> ALL_CAPABILITIES = Collections.unmodifiableList(Arrays.asList(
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
            "ToastControl.Show", "WebAppLauncher.Launch"));

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final List<DeviceService> services = new CopyOnWriteArrayList<DeviceService>();
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<ConnectableDeviceListener>();
    private final Set<String> capabilities = new LinkedHashSet<String>(ALL_CAPABILITIES);
    private final Controls controls = new Controls();
    private final String ipAddress;
    private String friendlyName;
    private DeviceService.PairingType pairingType = DeviceService.PairingType.NONE;
    private Session session;

    public ConnectableDevice(ServiceDescription description) {
        ipAddress = description.getIpAddress();
        addService(new DeviceService(description));
    }

    /** Adds a service, replacing one of the same name. */
    public void addService(DeviceService service) {
        for (DeviceService existing : services) {
            if (existing.getServiceName() != null && existing.getServiceName().equals(service.getServiceName())) {
                services.remove(existing);
            }
        }
        services.add(service);
        String name = service.getServiceDescription().getFriendlyName();
        synchronized (this) {
            if (friendlyName == null && name != null && !name.isEmpty()) {
                friendlyName = name;
            }
        }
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

    public synchronized String getFriendlyName() {
        return friendlyName != null ? friendlyName : ipAddress;
    }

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
        return session != null && session.ready;
    }

    public synchronized boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    public <T> T getCapability(Class<T> controllerClass) {
        String prefix = controllerClass.getSimpleName() + ".";
        synchronized (this) {
            for (String capability : capabilities) {
                if (capability.startsWith(prefix) && controllerClass.isInstance(controls)) {
                    return controllerClass.cast(controls);
                }
            }
        }
        return null;
    }

    public void connect() {
        final Session started;
        synchronized (this) {
            if (session != null) {
                if (session.ready) {
                    report(new Event() {
                        @Override
                        public void deliver(ConnectableDeviceListener l) {
                            l.onDeviceReady(ConnectableDevice.this);
                        }
                    });
                }
                return;
            }
            started = new Session();
            session = started;
        }
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                read(started);
            }
        });
    }

    public void disconnect() {
        if (end(null)) {
            report(new Event() {
                @Override
                public void deliver(ConnectableDeviceListener l) {
                    l.onDeviceDisconnected(ConnectableDevice.this);
                }
            });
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
        return services.isEmpty() ? 0 : services.get(0).getServiceDescription().getPort();
    }

    private void read(Session current) {
        BufferedReader in;
        try {
            current.socket.connect(new InetSocketAddress(ipAddress, controlPort()), CONNECT_TIMEOUT_MS);
            in = new BufferedReader(new InputStreamReader(current.socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = current.socket.getOutputStream();
            DeviceService.PairingType type;
            synchronized (this) {
                type = pairingType;
            }
            out.write(("HELLO " + type.name() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            synchronized (this) {
                current.out = out;
            }
        } catch (IOException | RuntimeException e) {
            fail(current, new ServiceCommandError(0, "could not connect to " + ipAddress + ": " + e));
            return;
        }
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (!handle(current, line.trim())) {
                    fail(current, new ServiceCommandError(0, "pairing failed"));
                    return;
                }
            }
        } catch (IOException e) {
            // same as the end of the stream
        }
        boolean wasReady;
        synchronized (this) {
            wasReady = current.ready;
        }
        if (!wasReady) {
            fail(current, new ServiceCommandError(0, "the TV closed the connection"));
        } else if (end(current)) {
            report(new Event() {
                @Override
                public void deliver(ConnectableDeviceListener l) {
                    l.onDeviceDisconnected(ConnectableDevice.this);
                }
            });
        }
    }

    /** Handles one line from the TV; returns false when pairing has failed. */
    private boolean handle(Session current, String line) {
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        if ("CAPABILITIES".equals(parts[0])) {
            updateCapabilities(arg.isEmpty() ? new String[0] : arg.split("\\s+"));
        } else if ("PAIRING_REQUIRED".equals(parts[0])) {
            final DeviceService.PairingType type;
            try {
                type = DeviceService.PairingType.valueOf(arg);
            } catch (IllegalArgumentException e) {
                return true;
            }
            final DeviceService service = services.isEmpty() ? null : services.get(0);
            report(new Event() {
                @Override
                public void deliver(ConnectableDeviceListener l) {
                    l.onPairingRequired(ConnectableDevice.this, service, type);
                }
            });
        } else if ("READY".equals(parts[0])) {
            synchronized (this) {
                if (session != current) {
                    return true;
                }
                current.ready = true;
            }
            report(new Event() {
                @Override
                public void deliver(ConnectableDeviceListener l) {
                    l.onDeviceReady(ConnectableDevice.this);
                }
            });
        } else if ("PAIRING_FAILED".equals(parts[0])) {
            return false;
        }
        return true;
    }

    private void updateCapabilities(String[] names) {
        final List<String> added = new ArrayList<String>();
        final List<String> removed = new ArrayList<String>();
        synchronized (this) {
            Set<String> next = new LinkedHashSet<String>(Arrays.asList(names));
            for (String name : next) {
                if (!capabilities.contains(name)) {
                    added.add(name);
                }
            }
            for (String name : capabilities) {
                if (!next.contains(name)) {
                    removed.add(name);
                }
            }
            capabilities.clear();
            capabilities.addAll(next);
        }
        if (!added.isEmpty() || !removed.isEmpty()) {
            report(new Event() {
                @Override
                public void deliver(ConnectableDeviceListener l) {
                    l.onCapabilityUpdated(ConnectableDevice.this, added, removed);
                }
            });
        }
    }

    private void fail(Session current, final ServiceCommandError error) {
        if (end(current)) {
            report(new Event() {
                @Override
                public void deliver(ConnectableDeviceListener l) {
                    l.onConnectionFailed(ConnectableDevice.this, error);
                }
            });
        }
    }

    /**
     * Ends the given session, or the current one when null, after the lines already queued.
     * Returns false when it had already ended.
     */
    private boolean end(Session which) {
        final Session ended;
        synchronized (this) {
            if (session == null || (which != null && which != session)) {
                return false;
            }
            ended = session;
            session = null;
        }
        ended.writer.execute(new Runnable() {
            @Override
            public void run() {
                ended.close();
            }
        });
        ended.writer.shutdown();
        return true;
    }

    /** Queues one line for the TV; the listener hears whether it could be written. */
    private void send(String line, final ResponseListener<Object> listener) {
        final byte[] bytes = (line.replace('\n', ' ').replace('\r', ' ') + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
            final Session current = session;
            if (current != null) {
                current.writer.execute(new Runnable() {
                    @Override
                    public void run() {
                        OutputStream out;
                        synchronized (ConnectableDevice.this) {
                            out = current.out;
                        }
                        try {
                            if (out == null) {
                                throw new IOException("not connected");
                            }
                            out.write(bytes);
                            out.flush();
                            answer(listener, null);
                        } catch (IOException e) {
                            answer(listener, new ServiceCommandError(0, "could not send: " + e.getMessage()));
                        }
                    }
                });
                return;
            }
        }
        answer(listener, new ServiceCommandError(0, "not connected"));
    }

    private static void answer(final ResponseListener<Object> listener, final ServiceCommandError error) {
        if (listener == null) {
            return;
        }
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onSuccess(null);
                } else {
                    listener.onError(error);
                }
            }
        });
    }

    private void report(final Event event) {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (ConnectableDeviceListener listener : listeners) {
                    event.deliver(listener);
                }
            }
        });
    }

    private interface Event {
        void deliver(ConnectableDeviceListener listener);
    }

    /** One socket connection and the thread that writes to it in order. */
    private static class Session {
        final Socket socket = new Socket();
        final ExecutorService writer = Executors.newSingleThreadExecutor();
        OutputStream out;
        boolean ready;

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** The handle that getCapability returns: every call becomes one line to the TV. */
    private class Controls implements KeyControl, TVControl, TextInputControl, PowerControl, PlaylistControl,
            VolumeControl, MediaControl, Launcher, MediaPlayer, MouseControl, ExternalInputControl, ToastControl,
            WebAppLauncher {

        @Override
        public KeyControl getKeyControl() {
            return this;
        }

        @Override
        public void up(ResponseListener<Object> listener) {
            send("KeyControl.up", listener);
        }

        @Override
        public void down(ResponseListener<Object> listener) {
            send("KeyControl.down", listener);
        }

        @Override
        public void left(ResponseListener<Object> listener) {
            send("KeyControl.left", listener);
        }

        @Override
        public void right(ResponseListener<Object> listener) {
            send("KeyControl.right", listener);
        }

        @Override
        public void enter(ResponseListener<Object> listener) {
            send("KeyControl.enter", listener);
        }

        @Override
        public void back(ResponseListener<Object> listener) {
            send("KeyControl.back", listener);
        }

        @Override
        public void home(ResponseListener<Object> listener) {
            send("KeyControl.home", listener);
        }

        @Override
        public TVControl getTVControl() {
            return this;
        }

        @Override
        public void channelUp(ResponseListener<Object> listener) {
            send("TVControl.channelUp", listener);
        }

        @Override
        public void channelDown(ResponseListener<Object> listener) {
            send("TVControl.channelDown", listener);
        }

        @Override
        public void set3DEnabled(boolean enabled, ResponseListener<Object> listener) {
            send("TVControl.set3DEnabled " + enabled, listener);
        }

        @Override
        public TextInputControl getTextInputControl() {
            return this;
        }

        @Override
        public void sendText(String text) {
            send("TextInputControl.sendText " + text, null);
        }

        @Override
        public PowerControl getPowerControl() {
            return this;
        }

        @Override
        public void powerOff(ResponseListener<Object> listener) {
            send("PowerControl.powerOff", listener);
        }

        @Override
        public PlaylistControl getPlaylistControl() {
            return this;
        }

        @Override
        public void next(ResponseListener<Object> listener) {
            send("PlaylistControl.next", listener);
        }

        @Override
        public void previous(ResponseListener<Object> listener) {
            send("PlaylistControl.previous", listener);
        }

        @Override
        public VolumeControl getVolumeControl() {
            return this;
        }

        @Override
        public void volumeUp(ResponseListener<Object> listener) {
            send("VolumeControl.volumeUp", listener);
        }

        @Override
        public void volumeDown(ResponseListener<Object> listener) {
            send("VolumeControl.volumeDown", listener);
        }

        @Override
        public void setMute(boolean mute, ResponseListener<Object> listener) {
            send("VolumeControl.setMute " + mute, listener);
        }

        @Override
        public MediaControl getMediaControl() {
            return this;
        }

        @Override
        public void play(ResponseListener<Object> listener) {
            send("MediaControl.play", listener);
        }

        @Override
        public void pause(ResponseListener<Object> listener) {
            send("MediaControl.pause", listener);
        }

        @Override
        public void stop(ResponseListener<Object> listener) {
            send("MediaControl.stop", listener);
        }

        @Override
        public void rewind(ResponseListener<Object> listener) {
            send("MediaControl.rewind", listener);
        }

        @Override
        public void fastForward(ResponseListener<Object> listener) {
            send("MediaControl.fastForward", listener);
        }

        @Override
        public Launcher getLauncher() {
            return this;
        }

        @Override
        public void launchNetflix(String contentId, ResponseListener<Object> listener) {
            send("Launcher.launchNetflix " + contentId, listener);
        }

        @Override
        public void launchYouTube(String contentId, ResponseListener<Object> listener) {
            send("Launcher.launchYouTube " + contentId, listener);
        }
    }
}
