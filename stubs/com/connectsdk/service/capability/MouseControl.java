/*
 * Stand-in for ConnectSDK's MouseControl capability, as a type only: ConnectableDevice
 * .getCapability(MouseControl.class) is non-null when the TV has a "MouseControl.*" capability.
 */
package com.connectsdk.service.capability;

/**
 * Empty here, while the library's MouseControl declares methods such as connectMouse and move.
 */
public interface MouseControl {
}
