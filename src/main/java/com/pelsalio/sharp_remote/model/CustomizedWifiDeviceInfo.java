/*
 * Adapts a device found on the network to the DeviceInfo type, built either from a
 * ConnectableDevice or from a bare IP and name. Both constructors resolve the IP to an InetAddress
 * right away and fix the port at 6466 and the service type at _androidtvremote. getName and getUri
 * then report these values to DeviceInfo users, while the remaining fields are plain holders
 * filled through setters after construction.
 */
package com.pelsalio.sharp_remote.model;

import android.net.Uri;

import com.connectsdk.device.ConnectableDevice;
import com.google.android.tv.support.remote.discovery.DeviceInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CustomizedWifiDeviceInfo extends DeviceInfo {

	/**
	 * True only when built from a ConnectableDevice; the IP-and-name constructor leaves it false
	 * and connectSDKDevice null.
	 */
	private boolean isConnectSDKDevice = false;
	private boolean isConnectAndroidBasedDevice = false;
	private ConnectableDevice connectSDKDevice;
	private String ip;
	private InetAddress mHost;
	private int mPort;
	private String mServiceType;
	/**
	 * Public, and returned as is by getName and used as the URI fragment, so writing it directly
	 * changes both.
	 */
	public String mServiceName;
	private String serviceLocationXML;
	private String serviceLocation;
	private int vestelPort;

	@SuppressWarnings("deprecation")
	public CustomizedWifiDeviceInfo(ConnectableDevice connectableDevice) {
		super();
		connectSDKDevice = connectableDevice;
		isConnectSDKDevice = true;
		ip = connectableDevice.getIpAddress();
		mHost = null;
		try {
			// If resolution throws, the stack trace is printed and mHost stays null.
			mHost = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		mPort = 6466;
		mServiceType = "_androidtvremote";
		// Names from a ConnectableDevice get a '~' prefix, e.g. Living Room becomes ~Living Room;
		// the other constructor keeps its name unchanged.
		mServiceName = '~'+connectableDevice.getFriendlyName();

	}
	
	@SuppressWarnings("deprecation")
	public CustomizedWifiDeviceInfo(String ip,String name) {
		super();
		this.ip = ip;
		mHost = null;
		try {
			mHost = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		mPort = 6466;
		mServiceType = "_androidtvremote";
		mServiceName = name;

	}

	public boolean isConnectAndroidBasedDevice() {
		return isConnectAndroidBasedDevice;
	}

	public void setConnectAndroidBasedDevice(boolean isConnectAndroidBasedDevice) {
		this.isConnectAndroidBasedDevice = isConnectAndroidBasedDevice;
	}

	public ConnectableDevice getConnectSDKDevice() {
		return connectSDKDevice;
	}

	@Override
	public CharSequence getName() {
		return mServiceName;
	}

	@Override
	public Uri getUri() {
		// Combines scheme tcp, an authority of host address, colon and port, the service type as
		// path and the service name as fragment.
		return new Uri.Builder().scheme("tcp").encodedAuthority(mHost.getHostAddress() + ":" + mPort).encodedPath(mServiceType).fragment(mServiceName).build();
	}

	public InetAddress getHost() {
		return mHost;
	}

	public String getIp() {
		return ip;
	}

	public boolean isConnectSDKDevice() {
		return isConnectSDKDevice;
	}

	public void setServiceLocation(String serviceLocation) {
		this.serviceLocation = serviceLocation;
	}

	public String getServiceLocation() {
		return serviceLocation;
	}

	public int getVestelPort() {
		return vestelPort;
	}

	public void setVestelPort(int vestelPort) {
		this.vestelPort = vestelPort;

	}

	public String getServiceLocationXML() {
		return serviceLocationXML;
	}

	public void setServiceLocationXML(String serviceLocationXML) {
		this.serviceLocationXML = serviceLocationXML;
	}
}
