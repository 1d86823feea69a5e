/*
 * Stand-in for ConnectSDK's ToastControl capability, as a type only: ConnectableDevice
 * .getCapability(ToastControl.class) is non-null when the TV has a "ToastControl.*" capability.
 */
package com.connectsdk.service.capability;

/**
 * Empty here, while the library's ToastControl declares methods such as showToast.
 */
public interface ToastControl {
}
