/*
 * Stand-in for ConnectSDK's ServiceDescription: what SSDP discovery learned about one service of
 * a device: its id ("webOS TV", "DIAL" or the SSDP service type), the device's IP address and
 * friendly name, the port of the service's LOCATION URL and the description XML read from it.
 */
package com.connectsdk.service.config;

public class ServiceDescription {

    private String serviceID;
    private String ipAddress;
    private int port;
    private String friendlyName;
    private String locationXML = "";

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /** The description XML text; empty, never null, when it could not be read. */
    public String getLocationXML() {
        return locationXML;
    }

    public void setLocationXML(String locationXML) {
        this.locationXML = locationXML == null ? "" : locationXML;
    }
}
