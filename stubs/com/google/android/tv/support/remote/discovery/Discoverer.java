/*
 * Stand-in for the Android TV remote support library's Discoverer: browses mDNS (through jmdns)
 * for services of type "_androidtvremote._tcp.local." and reports each resolved service as a
 * DeviceInfo named after the service instance, with Uri "tcp://<IPv4 address>:<port>".
 *
 * mDNS runs on one local address: the system property "tvremote.mdns.address" if set, else the
 * first private-LAN (site-local) IPv4 address of an up, multicast-capable interface, else
 * 127.0.0.1. A stand-in TV registers its service with jmdns on the same address (on this
 * project's machines, which have no private-LAN address, that is 127.0.0.1).
 * Listener callbacks run through the Handler given to startDiscovery.
 */
package com.google.android.tv.support.remote.discovery;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class Discoverer {

    private static final String SERVICE_TYPE = "_androidtvremote._tcp.local.";
    private static final String ADDRESS_PROPERTY = "tvremote.mdns.address";
    /** Passed to onStartDiscoveryFailed when mDNS could not be started. */
    private static final int ERROR_MDNS_START = 1;

    private final Map<String, DeviceInfo> found = new HashMap<String, DeviceInfo>();
    private JmDNS jmdns;
    private DiscoveryListener listener;
    private Handler handler;
    /** Bumped on every start and stop, so events of an earlier run are dropped. */
    private int run;

    /** mDNS needs nothing from the Context. */
    public Discoverer(Context context) {
    }

    public void startDiscovery(DiscoveryListener listener, Handler handler) {
        stopDiscovery();
        final int thisRun;
        synchronized (this) {
            this.listener = listener;
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
            thisRun = ++run;
        }
        Thread opener = new Thread(new Runnable() {
            @Override
            public void run() {
                open(thisRun);
            }
        }, "mdns-discoverer");
        opener.setDaemon(true);
        opener.start();
    }

    public void stopDiscovery() {
        final JmDNS dns;
        final DiscoveryListener stopped;
        final Handler stoppedHandler;
        synchronized (this) {
            dns = jmdns;
            stopped = listener;
            stoppedHandler = handler;
            jmdns = null;
            listener = null;
            found.clear();
            run++;
        }
        if (dns != null) {
            close(dns);
        }
        if (stopped != null) {
            stoppedHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopped.onDiscoveryStopped();
                }
            });
        }
    }

    public void destroy() {
        stopDiscovery();
    }

    private void open(int thisRun) {
        JmDNS dns;
        try {
            dns = JmDNS.create(bindAddress(), "android-remote");
        } catch (IOException | RuntimeException e) {
            post(thisRun, new Event() {
                @Override
                public void deliver(DiscoveryListener l) {
                    l.onStartDiscoveryFailed(ERROR_MDNS_START);
                }
            });
            return;
        }
        synchronized (this) {
            if (thisRun != run) {
                close(dns);
                return;
            }
            jmdns = dns;
        }
        post(thisRun, new Event() {
            @Override
            public void deliver(DiscoveryListener l) {
                l.onDiscoveryStarted();
            }
        });
        dns.addServiceListener(SERVICE_TYPE, new Browser(thisRun));
    }

    private static InetAddress bindAddress() throws IOException {
        String configured = System.getProperty(ADDRESS_PROPERTY);
        if (configured != null && !configured.isEmpty()) {
            return InetAddress.getByName(configured);
        }
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nif.isUp() || nif.isLoopback() || !nif.supportsMulticast()) {
                continue;
            }
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                    return address;
                }
            }
        }
        return InetAddress.getByName("127.0.0.1");
    }

    private static void close(final JmDNS dns) {
        // Closing sends goodbyes and waits for jmdns's timers, so it is kept off the caller's thread.
        Thread closer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    dns.close();
                } catch (IOException ignored) {
                    // nothing left to release
                }
            }
        }, "mdns-close");
        closer.setDaemon(true);
        closer.start();
    }

    private void post(final int thisRun, final Event event) {
        final Handler target;
        synchronized (this) {
            if (thisRun != run || listener == null) {
                return;
            }
            target = handler;
        }
        target.post(new Runnable() {
            @Override
            public void run() {
                DiscoveryListener l;
                synchronized (Discoverer.this) {
                    l = thisRun == run ? listener : null;
                }
                if (l != null) {
                    event.deliver(l);
                }
            }
        });
    }

    private interface Event {
        void deliver(DiscoveryListener l);
    }

    private class Browser implements ServiceListener {

        private final int thisRun;

        Browser(int thisRun) {
            this.thisRun = thisRun;
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            event.getDNS().requestServiceInfo(event.getType(), event.getName());
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            String host = null;
            Inet4Address[] v4 = info.getInet4Addresses();
            if (v4.length > 0) {
                host = v4[0].getHostAddress();
            } else if (info.getHostAddresses().length > 0) {
                host = "[" + info.getHostAddresses()[0] + "]";
            }
            if (host == null || info.getPort() <= 0) {
                return;
            }
            final DeviceInfo device = new DeviceInfo(info.getName(),
                    Uri.parse("tcp://" + host + ":" + info.getPort()));
            final DeviceInfo replaced;
            synchronized (Discoverer.this) {
                if (thisRun != run || device.equals(found.get(info.getName()))) {
                    return;
                }
                replaced = found.put(info.getName(), device);
            }
            if (replaced != null) {
                post(thisRun, new Event() {
                    @Override
                    public void deliver(DiscoveryListener l) {
                        l.onDeviceLost(replaced);
                    }
                });
            }
            post(thisRun, new Event() {
                @Override
                public void deliver(DiscoveryListener l) {
                    l.onDeviceFound(device);
                }
            });
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            final DeviceInfo lost;
            synchronized (Discoverer.this) {
                lost = thisRun == run ? found.remove(event.getName()) : null;
            }
            if (lost != null) {
                post(thisRun, new Event() {
                    @Override
                    public void deliver(DiscoveryListener l) {
                        l.onDeviceLost(lost);
                    }
                });
            }
        }
    }

    /** Receives discovery events; override the ones you need. */
    public abstract static class DiscoveryListener {

        public void onDeviceFound(DeviceInfo deviceInfo) {
        }

        public void onDeviceLost(DeviceInfo deviceInfo) {
        }

        public void onDiscoveryStarted() {
        }

        public void onDiscoveryStopped() {
        }

        public void onStartDiscoveryFailed(int errorCode) {
        }
    }
}
