/*
 * Stand-in for ConnectSDK's ServiceCommandError: why a connection, command or discovery failed.
 */
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public ServiceCommandError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
