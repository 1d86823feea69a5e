/*
 * Hands back a ConnectSDK device once one has been obtained.
 */
package com.pelsalio.sharp_remote;

import com.connectsdk.device.ConnectableDevice;

public interface ICallbackGetConnectable {

    void onSuccess(ConnectableDevice device);
}
