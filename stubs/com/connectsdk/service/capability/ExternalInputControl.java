/*
 * Stand-in for ConnectSDK's ExternalInputControl capability, as a type only: ConnectableDevice
 * .getCapability(ExternalInputControl.class) is non-null when the TV has a
 * "ExternalInputControl.*" capability.
 */
package com.connectsdk.service.capability;

/**
 * Empty here, while the library's ExternalInputControl declares methods such as launchInputPicker.
 */
public interface ExternalInputControl {
}
