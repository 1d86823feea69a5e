/*
 * Pairs a device's display name with its IP address string; both are set only by the constructor
 * and read through getters.
 */
package com.pelsalio.sharp_remote.model;

public class DiscoveredDevice {

    private String friendlyName;
    private String ipAddress;

    public DiscoveredDevice(String friendlyName, String ipAddress) {
        this.friendlyName = friendlyName;
        this.ipAddress = ipAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
