/*
 * Stand-in for ConnectSDK's ServiceCommandError: why a connection or command failed.
 */
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceCommandError(String message) {
        super(message);
    }
}
