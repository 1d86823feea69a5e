// Stand-in for AndroidNetworkTools' PortScan: a TCP connect scan of the chosen ports on a
// background thread.
package com.stealthcopter.networktools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

public class PortScan {

    public interface PortListener {

        void onResult(int portNo, boolean open);

        void onFinished(ArrayList<Integer> openPorts);
    }

    private final InetAddress address;
    private final ArrayList<Integer> ports = new ArrayList<>();
    private int timeOutMillis = 1000;

    private PortScan(InetAddress address) {
        this.address = address;
    }

    /**
     * Resolves the address on the calling thread, so pass an IP literal from the main thread.
     */
    public static PortScan onAddress(String address) throws UnknownHostException {
        return new PortScan(InetAddress.getByName(address));
    }

    public PortScan setTimeOutMillis(int timeOutMillis) {
        if (timeOutMillis < 0) {
            throw new IllegalArgumentException("Timeout cannot be less than 0");
        }
        this.timeOutMillis = timeOutMillis;
        return this;
    }

    /**
     * Scans this single port, replacing any ports set before.
     */
    public PortScan setPort(int port) {
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Port out of range: " + port);
        }
        ports.clear();
        ports.add(port);
        return this;
    }

    /**
     * TCP is the only method this stand-in supports.
     */
    public PortScan setMethodTCP() {
        return this;
    }

    /**
     * The listener is called on the scan thread: onResult once per port, then onFinished with the
     * open ports in ascending order.
     */
    public PortScan doScan(final PortListener listener) {
        final ArrayList<Integer> toScan = new ArrayList<>(ports);
        Thread scanner = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Integer> openPorts = new ArrayList<>();
                for (int port : toScan) {
                    boolean open = isOpen(port);
                    if (open) {
                        openPorts.add(port);
                    }
                    if (listener != null) {
                        listener.onResult(port, open);
                    }
                }
                Collections.sort(openPorts);
                if (listener != null) {
                    listener.onFinished(openPorts);
                }
            }
        }, "PortScan");
        scanner.setDaemon(true);
        scanner.start();
        return this;
    }

    private boolean isOpen(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), timeOutMillis);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
