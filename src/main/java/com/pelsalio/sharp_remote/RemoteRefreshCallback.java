/*
 * Signals that a refresh of remotes has finished; it has no failure path.
 */
package com.pelsalio.sharp_remote;

public interface RemoteRefreshCallback {

    void onSuccess();
}
