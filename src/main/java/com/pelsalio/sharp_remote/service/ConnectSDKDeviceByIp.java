/*
 * Looks up a discovered ConnectSDK device whose IP address equals the one given at construction,
 * and can turn it into a connected ConnectSDKRemote. The first discoverAndConnect registers a
 * listener on the shared DiscoveryManager singleton and then starts discovery. The second builds
 * on the first: it wraps the matched device in a ConnectSDKRemote and connects it with the same
 * address and context. Added and updated events are matched the same way, and the listener removes
 * itself on its first match.
 */
package com.pelsalio.sharp_remote.service;

import android.content.Context;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.ICallbackGetConnectable;
import com.pelsalio.sharp_remote.RemoteRefreshCallback;
import com.pelsalio.sharp_remote.remotecontrol.ConnectSDKRemote;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;

/**
 * Finds the ConnectSDK device that has a given IP address and hands it on.
 */
public class ConnectSDKDeviceByIp {

    private final String ip;
    private final Context context;

    public ConnectSDKDeviceByIp(String ip, Context context) {
        this.ip = ip;
        this.context = context;
    }

    /**
     * Calls back once, with the first device found at the address; discovery keeps running for
     * the other listeners.
     */
    public void discoverAndConnect(final ICallbackGetConnectable callback) {
        final DiscoveryManager discoveryManager = DiscoveryManager.getInstance();
        discoveryManager.addListener(new DiscoveryManagerListener() {
            @Override
            public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
                if (ip != null && ip.equals(device.getIpAddress())) {
                    // Removed before calling back, so a later update of the same device cannot
                    // reach this listener and trigger a second callback.
                    manager.removeListener(this);
                    callback.onSuccess(device);
                }
            }

            @Override
            public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
                // An update is matched like an addition, so a device whose address appears only in
                // an update is still found.
                onDeviceAdded(manager, device);
            }

            @Override
            public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            }
        });
        // The listener is added before start, so events from this discovery run reach it.
        discoveryManager.start();
    }

    /**
     * Moves the connection to a ConnectSDKRemote for the device at the address; once it is ready
     * it becomes the app's remote control and the callback fires.
     */
    public void discoverAndConnect(final RemoteRefreshCallback remoteRefreshCallback) {
        discoverAndConnect(new ICallbackGetConnectable() {
            @Override
            public void onSuccess(ConnectableDevice device) {
                ConnectSDKRemote remote = new ConnectSDKRemote(context, device);
                // Set before connect, so the callback is already in place when the connection
                // completes.
                remote.setRemoteRefreshCallback(remoteRefreshCallback);
                remote.connect(ip, context, new ICallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        });
    }
}
