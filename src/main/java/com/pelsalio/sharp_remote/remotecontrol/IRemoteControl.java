/*
 * Common contract for the app's remote backends, letting callers send a RemoteButton, connect by
 * IP with a completion callback, hold a device name, count retries and offer a pairing listener
 * without knowing whether the transport is network or infrared.
 */
package com.pelsalio.sharp_remote.remotecontrol;

import android.content.Context;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.model.RemoteButton;
import com.pelsalio.sharp_remote.ui.connect.CustomizedPairingFragment;

public interface IRemoteControl {

    void init(Context context);

    void start();

    void stop();

    boolean tryToTransmitButton(RemoteButton button);

    void connect(String ip, Context context, ICallback connectionCallback);

    void disconnect();

    String getDeviceName();

    void setDeviceName(String deviceName);

    String getDeviceIp();

    int getConnectionRetries();

    void updateConnectionRetries();

    void resetConnectionRetries();

    boolean isConnected();

    CustomizedPairingFragment.Listener getPairingListener();
}
