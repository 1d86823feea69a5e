/*
 * Second protocol client: builds protobuf RemoteMessage objects and sends them through the base's
 * asynchronous sendMessage, relying on the base for connecting, pairing, incoming messages and
 * single key injection.
 */
package app.androidtv;

import client.ProtocolVersion;

import com.pelsalio.sharp_remote.core.control.atv.RemoteAppLinkLaunchRequest;
import com.pelsalio.sharp_remote.core.control.atv.RemoteMessage;
import com.google.android.gms.internal.measurement.o0_2;
import com.google.protobuf.i0;

import config.ClientConfig;

import connection.SocketConnector;

import java.util.ArrayList;

import keys.KeyPayloadV2;

import pairing.PairingManager;

import res.Strings;

import runtime.KotlinSupport;

public final class AndroidTvV2Client extends BaseAndroidTvClient {
    public AndroidTvV2Client(SocketConnector socketConnector, PairingManager pairingManager, ClientConfig clientConfig) {
        super(socketConnector, pairingManager, clientConfig);
    }

    @Override
    public final ArrayList getConfigurationInfo() {
        return o0_2.B(new Integer[]{Integer.valueOf(Strings.atv_configuration_info_1), Integer.valueOf(Strings.atv_configuration_info_2)});
    }

    @Override
    public final ProtocolVersion getProtocolVersion() {
        return ProtocolVersion.ANDROID_V2;
    }

    @Override
    public final void launchApp(String str) {
        KotlinSupport.checkParameter("path", str);
        // The path travels as the app link of a RemoteAppLinkLaunchRequest wrapped in a
        // RemoteMessage, and is sent with the flag false.
        RemoteMessage.Builder messageBuilder = RemoteMessage.newBuilder();
        RemoteAppLinkLaunchRequest.Builder launchRequestBuilder = RemoteAppLinkLaunchRequest.newBuilder();
        launchRequestBuilder.setAppLink(str);
        i0 launchMessage = messageBuilder.setRemoteAppLinkLaunchRequest((RemoteAppLinkLaunchRequest) launchRequestBuilder.build()).build();
        KotlinSupport.checkExpression("build(...)", launchMessage);
        sendMessage((RemoteMessage) launchMessage, false);
    }

    @Override
    public final void sendKeyPress(int i) {
        // A press is two messages built from the same code: first with true and the flag false,
        // then with false and the flag true; each call launches its own coroutine.
        sendMessage(KeyPayloadV2.keyMessage(i, true), false);
        sendMessage(KeyPayloadV2.keyMessage(i, false), true);
    }
}
