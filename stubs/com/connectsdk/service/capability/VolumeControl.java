/*
 * Stand-in for ConnectSDK's VolumeControl capability. Each call sends one line to the TV over the
 * line protocol of device/ConnectableDevice.java, e.g. "VolumeControl.volumeUp",
 * "VolumeControl.setMute true".
 */
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface VolumeControl {

    VolumeControl getVolumeControl();

    void volumeUp(ResponseListener<Object> listener);

    void volumeDown(ResponseListener<Object> listener);

    void setMute(boolean mute, ResponseListener<Object> listener);
}
