/*
 * Stand-in for ConnectSDK's TextInputControl capability. Each call sends one line to the TV over
 * the line protocol of device/ConnectableDevice.java, e.g. "TextInputControl.sendText 5".
 */
package com.connectsdk.service.capability;

public interface TextInputControl {

    TextInputControl getTextInputControl();

    void sendText(String text);
}
