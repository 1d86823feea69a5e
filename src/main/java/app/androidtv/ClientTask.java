/*
 * A Runnable that BaseAndroidTvClient starts on short-lived threads to close or open its
 * connection, with the mode fixed at construction. Opening calls doConnect and sorts its failures.
 * An SSL failure closes the socket and starts pairing with a new PairingHandler and a shared flag.
 * I/O and runtime failures lead to a full disconnect. Other exceptions are only logged.
 */
package app.androidtv;

import common.MergedCompanion;
import jvmsupport.BoolFlag;
import logging.AppLog;
import pairing.PairingManager;
import runtime.KotlinSupport;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLException;

// mode 0 closes the connection; any other mode connects and falls back to pairing on an SSL failure
public final class ClientTask implements Runnable {
    public final int mode;
    public final BaseAndroidTvClient client;

    public ClientTask(BaseAndroidTvClient baseAndroidTvClient, int i) {
        this.mode = i;
        this.client = baseAndroidTvClient;
    }

    @Override
    public final void run() {
        try {
            BaseAndroidTvClient baseAndroidTvClient = this.client;
            switch (this.mode) {
                case 0: {
                    KotlinSupport.checkParameter("", baseAndroidTvClient);
                    // The listener is interrupted first, then the output stream and the socket are
                    // closed; each field is set to null so that later writes and isConnected see
                    // no connection.
                    Thread thread = baseAndroidTvClient.listenThread;
                    if (thread != null) {
                        thread.interrupt();
                    }
                    OutputStream outputStream = baseAndroidTvClient.outputStream;
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    baseAndroidTvClient.outputStream = null;
                    Socket socket = baseAndroidTvClient.socket;
                    if (socket != null) {
                        socket.close();
                    }
                    baseAndroidTvClient.socket = null;
                    return;
                }
                default: {
                    MergedCompanion logger = BaseAndroidTvClient.logger;
                    KotlinSupport.checkParameter("", baseAndroidTvClient);
                    try {
                        // lets the compiler accept the checked catch clauses below
                        if (false) {
                            throw (SSLException) null;
                        }
                        baseAndroidTvClient.doConnect();
                        return;
                    } catch (SSLException e) {
                        AppLog.error("sslException");
                        String message = e.getMessage();
                        if (message != null) {
                            AppLog.error(message);
                        }
                        // The failed socket is closed on its own thread, and pairing then starts
                        // on another.
                        baseAndroidTvClient.disconnectClient();
                        baseAndroidTvClient.logEvent("doPair", "start pairing", "");
                        // The flag is shared with the PairingHandler, which sets it on success so
                        // that a later failure callback does not disconnect.
                        BoolFlag pairedFlag = new BoolFlag();
                        PairingHandler pairingHandler = new PairingHandler(baseAndroidTvClient, pairedFlag);
                        String host = baseAndroidTvClient.getHost();
                        PairingManager pairingManager = baseAndroidTvClient.pairing;
                        pairingManager.getClass();
                        // Handler and host are set on the manager before its connect thread
                        // starts.
                        pairingManager.handler = pairingHandler;
                        pairingManager.host = host;
                        Thread thread2 = new Thread(new androidx.activity.d_2(13, pairingManager));
                        thread2.setName(PairingManager.TAG + ".connect");
                        thread2.start();
                        return;
                    } catch (IOException e2) {
                        AppLog.error("IOException");
                        String message2 = e2.getMessage();
                        if (message2 != null) {
                            AppLog.error(message2);
                            baseAndroidTvClient.logEvent("connect", message2, "");
                        }
                    } catch (RuntimeException e3) {
                        AppLog.error("RuntimeException");
                        String message3 = e3.getMessage();
                        if (message3 != null) {
                            AppLog.error(message3);
                            baseAndroidTvClient.logEvent("connect", message3, "");
                        }
                    } catch (Exception e4) {
                        AppLog.error("java.lang.Exception");
                        String message4 = e4.getMessage();
                        if (message4 != null) {
                            AppLog.error(message4);
                            baseAndroidTvClient.logEvent("connect", message4, "");
                        }
                        return;
                    }
                    // Reached only from the IOException and RuntimeException handlers; the generic
                    // Exception handler returns without disconnecting.
                    baseAndroidTvClient.disconnect();
                    return;
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
