/*
 * Reports whether an asynchronous step, such as a remote's connect, succeeded or failed.
 */
package com.pelsalio.sharp_remote;

public interface ICallback {

    void onSuccess();

    void onFailure();
}
