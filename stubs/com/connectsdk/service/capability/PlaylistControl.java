/*
 * Stand-in for ConnectSDK's PlaylistControl capability. Each call sends one line to the TV over
 * the line protocol of device/ConnectableDevice.java, e.g. "PlaylistControl.next".
 */
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface PlaylistControl {

    PlaylistControl getPlaylistControl();

    void next(ResponseListener<Object> listener);

    void previous(ResponseListener<Object> listener);
}
