package com.pelsalio.sharp_remote.remotecontrol;

import android.content.Context;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.ui.connect.CustomizedPairingFragment;

public class SamsungRemote implements IRemoteControl {

    private String deviceName;
    private String ip;
    private int connectionRetries = 0;

    @Override
    public void init(Context context) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean tryToTransmitButton(RemoteButton button) {
        return false;
    }

    @Override
    public void connect(String ip, Context context, ICallback connectionCallback) {
        this.ip = ip;
        connectionCallback.onFailure();
    }

    @Override
    public void disconnect() {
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

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public CustomizedPairingFragment.Listener getPairingListener() {
        return null;
    }
}
