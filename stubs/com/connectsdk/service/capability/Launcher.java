/*
 * Stand-in for ConnectSDK's Launcher capability. Each call sends one line to the TV over the line
 * protocol of device/ConnectableDevice.java, e.g. "Launcher.launchNetflix 70217913".
 */
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface Launcher {

    Launcher getLauncher();

    void launchNetflix(String contentId, ResponseListener<Object> listener);

    void launchYouTube(String contentId, ResponseListener<Object> listener);
}
