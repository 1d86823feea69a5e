/*
 * Stand-in for ConnectSDK's WebAppLauncher capability, as a type only: ConnectableDevice
 * .getCapability(WebAppLauncher.class) is non-null when the TV has a "WebAppLauncher.*"
 * capability.
 */
package com.connectsdk.service.capability;

/**
 * Empty here, while the library's WebAppLauncher declares methods such as launchWebApp.
 */
public interface WebAppLauncher {
}
