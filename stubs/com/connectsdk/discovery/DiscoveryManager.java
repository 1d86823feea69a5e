/*
 * Stand-in for ConnectSDK's DiscoveryManager: searches for TVs with SSDP and hands its listeners
 * one ConnectableDevice per IP address (device/ConnectableDevice.java says how it is reached).
 * Listener callbacks run on the main looper.
 *
 * Wire protocol: SSDP over UDP. For each registered service type an M-SEARCH with that ST is sent
 * ("urn:lge-com:service:webos-second-screen:1" -> service "webOS TV",
 * "urn:dial-multiscreen-org:service:dial:1" -> service "DIAL"):
 *   - when the system property "connectsdk.ssdp.target" is set (e.g. "127.0.0.1:1900"): unicast
 *     to that host:port, every 3 s until stop();
 *   - else, when this machine has a private-LAN (site-local) IPv4 address: through io.resourcepool's
 *     ssdp-client, multicast to 239.255.255.250:1900 on those interfaces only;
 *   - else (as on this project's machines): unicast to 127.0.0.1:1900, every 3 s until stop().
 * A TV answers "HTTP/1.1 200 OK" with headers ST, USN and LOCATION (an http URL on the TV). The
 * manager GETs the LOCATION URL (3 s timeouts) and keeps the body as the service's location XML
 * ("" when the GET fails). The device's IP address is the LOCATION host, the service's port the
 * LOCATION port, the friendly name the XML's <friendlyName> (else the IP address).
 * The first service of an IP address since start() -> onDeviceAdded; another service of it ->
 * onDeviceUpdated. Devices are kept across stop() and start() (same objects) and are reported
 * again through onDeviceAdded as they answer the new search. A listener added during a search
 * gets onDeviceAdded for each device found so far. A search that fails ends without a report.
 */
package com.connectsdk.discovery;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceDescription;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.resourcepool.ssdp.client.SsdpClient;
import io.resourcepool.ssdp.client.parser.ResponseParser;
import io.resourcepool.ssdp.client.response.SsdpResponse;
import io.resourcepool.ssdp.client.util.Utils;
import io.resourcepool.ssdp.model.DiscoveryListener;
import io.resourcepool.ssdp.model.DiscoveryRequest;
import io.resourcepool.ssdp.model.SsdpRequest;
import io.resourcepool.ssdp.model.SsdpService;
import io.resourcepool.ssdp.model.SsdpServiceAnnouncement;

public class DiscoveryManager {

    /** Whether found devices pair; the stand-in leaves pairing to the TV (see ConnectableDevice). */
    public enum PairingLevel {
        OFF,
        ON
    }

    private static final String TARGET_PROPERTY = "connectsdk.ssdp.target";
    private static final String LOOPBACK_TARGET = "127.0.0.1:1900";
    private static final int SEARCH_INTERVAL_MS = 3000;
    private static final int HTTP_TIMEOUT_MS = 3000;
    private static final Pattern FRIENDLY_NAME = Pattern.compile("<friendlyName>\\s*(.*?)\\s*</friendlyName>",
            Pattern.DOTALL);

    private static DiscoveryManager instance;

    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<DiscoveryManagerListener>();
    private final Map<String, String> serviceTypes = new LinkedHashMap<String, String>();
    private final Map<String, ConnectableDevice> devices = new HashMap<String, ConnectableDevice>();
    /** IP addresses reported since the last start(). */
    private final Set<String> reported = new HashSet<String>();
    private SsdpClient ssdpClient;
    private DatagramSocket unicastSocket;
    /** Bumped on every start and stop, so answers to an earlier search are dropped. */
    private int run;
    private boolean running;

    public static synchronized DiscoveryManager getInstance() {
        // This stub creates the manager on first use. ConnectSDK's getInstance instead fails
        // unless DiscoveryManager.init(context) has been called first.
        if (instance == null) {
            instance = new DiscoveryManager();
        }
        return instance;
    }

    /** A listener added during a search is told at once about the devices it has found so far. */
    public void addListener(final DiscoveryManagerListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        final List<ConnectableDevice> known = new ArrayList<ConnectableDevice>();
        final int thisRun;
        synchronized (this) {
            thisRun = run;
            if (running) {
                for (String ip : reported) {
                    known.add(devices.get(ip));
                }
            }
        }
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                for (ConnectableDevice device : known) {
                    if (isRun(thisRun) && listeners.contains(listener)) {
                        listener.onDeviceAdded(DiscoveryManager.this, device);
                    }
                }
            }
        });
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * ConnectSDK registers many more device services here, found over SSDP and other discovery
     * providers. This stub registers only these two SSDP search targets, each mapped to a service
     * name.
     */
    public synchronized void registerDefaultDeviceTypes() {
        serviceTypes.put("urn:lge-com:service:webos-second-screen:1", "webOS TV");
        serviceTypes.put("urn:dial-multiscreen-org:service:dial:1", "DIAL");
    }

    /** Accepted and ignored: whether a device asks for pairing is up to its TV. */
    public void setPairingLevel(PairingLevel pairingLevel) {
    }

    public void start() {
        final int thisRun;
        final List<String> types;
        synchronized (this) {
            if (running) {
                return;
            }
            if (serviceTypes.isEmpty()) {
                registerDefaultDeviceTypes();
            }
            running = true;
            thisRun = ++run;
            reported.clear();
            types = new ArrayList<String>(serviceTypes.keySet());
        }
        String target = System.getProperty(TARGET_PROPERTY);
        if ((target == null || target.isEmpty()) && hasLanInterface()) {
            startMulticast(thisRun, types);
        } else {
            startUnicast(thisRun, types, target == null || target.isEmpty() ? LOOPBACK_TARGET : target);
        }
    }

    public void stop() {
        SsdpClient client;
        DatagramSocket socket;
        synchronized (this) {
            running = false;
            run++;
            client = ssdpClient;
            socket = unicastSocket;
            ssdpClient = null;
            unicastSocket = null;
        }
        if (client != null) {
            client.stopDiscovery();
        }
        if (socket != null) {
            socket.close();
        }
    }

    private static boolean hasLanInterface() {
        try {
            return !Utils.getMulticastInterfaces().isEmpty();
        } catch (IOException e) {
            return false;
        }
    }

    private void startMulticast(final int thisRun, List<String> types) {
        DiscoveryRequest.Builder request = SsdpRequest.builder();
        for (String type : types) {
            request.serviceType(type);
        }
        SsdpClient client = SsdpClient.create();
        synchronized (this) {
            if (thisRun != run) {
                return;
            }
            ssdpClient = client;
        }
        client.discoverServices(request.build(), new DiscoveryListener() {
            @Override
            public void onServiceDiscovered(SsdpService service) {
                found(thisRun, service);
            }

            @Override
            public void onServiceAnnouncement(SsdpServiceAnnouncement announcement) {
            }

            @Override
            public void onFailed(Exception ex) {
            }
        });
    }

    private void startUnicast(final int thisRun, final List<String> types, String target) {
        final InetSocketAddress address;
        final DatagramSocket socket;
        try {
            int colon = target.lastIndexOf(':');
            address = new InetSocketAddress(InetAddress.getByName(target.substring(0, colon)),
                    Integer.parseInt(target.substring(colon + 1)));
            socket = new DatagramSocket(0, address.getAddress().isLoopbackAddress()
                    ? address.getAddress() : null);
            socket.setSoTimeout(SEARCH_INTERVAL_MS);
        } catch (IOException | RuntimeException e) {
            return;
        }
        synchronized (this) {
            if (thisRun != run) {
                socket.close();
                return;
            }
            unicastSocket = socket;
        }
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                searchUnicast(thisRun, types, socket, address);
            }
        });
    }

    private void searchUnicast(int thisRun, List<String> types, DatagramSocket socket, InetSocketAddress address) {
        byte[] buffer = new byte[4096];
        long nextSearch = 0;
        while (isRun(thisRun)) {
            try {
                if (System.currentTimeMillis() >= nextSearch) {
                    for (String type : types) {
                        byte[] search = ("M-SEARCH * HTTP/1.1\r\n"
                                + "HOST: " + address.getAddress().getHostAddress() + ":" + address.getPort() + "\r\n"
                                + "MAN: \"ssdp:discover\"\r\n"
                                + "MX: 1\r\n"
                                + "ST: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(search, search.length, address));
                    }
                    nextSearch = System.currentTimeMillis() + SEARCH_INTERVAL_MS;
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                SsdpResponse response = ResponseParser.parse(packet);
                if (response != null && response.getType() == SsdpResponse.Type.DISCOVERY_RESPONSE) {
                    found(thisRun, response.toService());
                }
            } catch (SocketTimeoutException e) {
                // time for the next search
            } catch (IOException | RuntimeException e) {
                return;
            }
        }
    }

    private synchronized boolean isRun(int thisRun) {
        return running && thisRun == run;
    }

    /** Describes a newly answering service in the background, unless it is known already. */
    private void found(final int thisRun, SsdpService service) {
        final URL location;
        try {
            location = new URL(service.getLocation());
        } catch (IOException | RuntimeException e) {
            return;
        }
        final String ip = location.getHost();
        final String serviceId;
        synchronized (this) {
            String known = serviceTypes.get(service.getServiceType());
            serviceId = known != null ? known : service.getServiceType();
            ConnectableDevice device = devices.get(ip);
            if (!isRun(thisRun) || (device != null && reported.contains(ip) && device.getServiceByName(serviceId) != null)) {
                return;
            }
        }
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                describe(thisRun, ip, serviceId, location);
            }
        });
    }

    private void describe(final int thisRun, String ip, String serviceId, URL location) {
        String xml = fetch(location);
        Matcher name = FRIENDLY_NAME.matcher(xml);
        ServiceDescription description = new ServiceDescription();
        description.setServiceID(serviceId);
        description.setIpAddress(ip);
        description.setPort(location.getPort() > 0 ? location.getPort() : location.getDefaultPort());
        description.setFriendlyName(name.find() ? name.group(1) : null);
        description.setLocationXML(xml);
        final ConnectableDevice device;
        final boolean added;
        synchronized (this) {
            if (!isRun(thisRun)) {
                return;
            }
            ConnectableDevice known = devices.get(ip);
            if (known == null) {
                device = new ConnectableDevice(description);
                devices.put(ip, device);
            } else {
                device = known;
                device.addService(new DeviceService(description));
            }
            added = reported.add(ip);
        }
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (!isRun(thisRun)) {
                    return;
                }
                for (DiscoveryManagerListener listener : listeners) {
                    if (added) {
                        listener.onDeviceAdded(DiscoveryManager.this, device);
                    } else {
                        listener.onDeviceUpdated(DiscoveryManager.this, device);
                    }
                }
            }
        });
    }

    private static String fetch(URL location) {
        try {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
}
