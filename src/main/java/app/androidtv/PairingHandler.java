/*
 * Callbacks that PairingManager calls as its handler during pairing, bound to one client and to a
 * flag created in ClientTask. Success sets the flag, launches the manager's connect coroutine and
 * reconnects the client. Failure disconnects only while the flag is unset. A PIN request moves the
 * client to REQUESTING_PIN, after which validatePin leads to success or failure.
 */
package app.androidtv;

import client.RemoteClient;
import coroutines.Dispatch;
import jvmsupport.BoolFlag;
import logging.AppLog;
import pairing.ConnectCoroutine;
import pairing.PairingManager;
import runtime.Helpers;
import runtime.KotlinSupport;
import state.ClientState;

public final class PairingHandler {
    public final BaseAndroidTvClient client;
    public final BoolFlag state;

    public PairingHandler(BaseAndroidTvClient baseAndroidTvClient, BoolFlag pairedFlag) {
        this.client = baseAndroidTvClient;
        this.state = pairedFlag;
    }

    public final void onPairFailed() {
        BaseAndroidTvClient client = this.client;
        RemoteClient.logEventDefault(client, "doPair", "pair failed");
        // Once onPaired has set the flag, later failure callbacks only log the event.
        if (!this.state.value) {
            BaseAndroidTvClient.logger.flush();
            AppLog.warn("Pairing fail");
            client.disconnect();
        }
    }

    public final void onPaired() {
        BaseAndroidTvClient client = this.client;
        RemoteClient.logEventDefault(client, "doPair", "paired");
        this.state.value = true;
        BaseAndroidTvClient.logger.flush();
        AppLog.info("Paired, start connecting.");
        PairingManager pairingManager = client.pairing;
        pairingManager.getClass();
        KotlinSupport.launch(Helpers.scopeOf(Dispatch.IO), null, 0, new ConnectCoroutine(pairingManager, null), 3);
        // doConnect runs on the calling thread, so the caller waits for the socket to open and
        // receives any exception that doConnect rethrows.
        client.doConnect();
    }

    public final void onRequestPin() {
        RemoteClient client = this.client;
        RemoteClient.logEventDefault(client, "doPair", "request pairing");
        client.setState(ClientState.REQUESTING_PIN);
        BaseAndroidTvClient.logger.flush();
        AppLog.info("redirect to request pin screen");
    }
}
