/*
 * Stand-in for ConnectSDK's MediaControl capability. Each call sends one line to the TV over the
 * line protocol of device/ConnectableDevice.java, e.g. "MediaControl.play".
 */
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface MediaControl {

    MediaControl getMediaControl();

    void play(ResponseListener<Object> listener);

    void pause(ResponseListener<Object> listener);

    void stop(ResponseListener<Object> listener);

    void rewind(ResponseListener<Object> listener);

    void fastForward(ResponseListener<Object> listener);
}
