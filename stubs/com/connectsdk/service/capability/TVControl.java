/*
 * Stand-in for ConnectSDK's TVControl capability. Each call sends one line to the TV over the line
 * protocol of device/ConnectableDevice.java, e.g. "TVControl.channelUp",
 * "TVControl.set3DEnabled true".
 */
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface TVControl {

    TVControl getTVControl();

    void channelUp(ResponseListener<Object> listener);

    void channelDown(ResponseListener<Object> listener);

    void set3DEnabled(boolean enabled, ResponseListener<Object> listener);
}
