/*
 * Stand-in for ConnectSDK's DeviceService: one service of a ConnectableDevice, named by its
 * ServiceDescription's service id.
 */
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceDescription;

public class DeviceService {

    /** How a TV asks the user to approve a connection. */
    public enum PairingType {
        NONE,
        FIRST_SCREEN,
        PIN_CODE,
        MIXED
    }

    private final ServiceDescription serviceDescription;

    public DeviceService(ServiceDescription serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    public ServiceDescription getServiceDescription() {
        return serviceDescription;
    }

    public String getServiceName() {
        return serviceDescription.getServiceID();
    }
}
