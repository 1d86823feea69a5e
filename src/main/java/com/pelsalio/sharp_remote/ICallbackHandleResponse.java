/*
 * Delivers a response as text on success, or reports a failure without one.
 */
package com.pelsalio.sharp_remote;

public interface ICallbackHandleResponse {

    void onSuccess(String response);

    void onFailure();
}
