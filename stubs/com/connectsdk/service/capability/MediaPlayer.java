/*
 * Stand-in for ConnectSDK's MediaPlayer capability, as a type only: ConnectableDevice
 * .getCapability(MediaPlayer.class) is non-null when the TV has a "MediaPlayer.*" capability.
 */
package com.connectsdk.service.capability;

/**
 * Empty here, while the library's MediaPlayer declares methods such as playMedia and displayImage.
 */
public interface MediaPlayer {
}
