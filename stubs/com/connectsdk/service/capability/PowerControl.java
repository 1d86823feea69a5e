/*
 * Stand-in for ConnectSDK's PowerControl capability. Each call sends one line to the TV over the
 * line protocol of device/ConnectableDevice.java, "PowerControl.powerOff".
 */
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

/**
 * The library's PowerControl also declares powerOn, which this stub lacks.
 */
public interface PowerControl {

    PowerControl getPowerControl();

    void powerOff(ResponseListener<Object> listener);
}
