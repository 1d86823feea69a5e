/*
 * Shared connection core for the Android TV clients. connect records the device and a new session
 * id, then a ClientTask thread runs doConnect, which opens an SSL socket to port 6466, stores its
 * output stream, starts a MessageListener thread over the socket and calls the onConnected hook.
 * handleMessage takes the socket input; in this default form it answers protobuf ping, configure
 * and set-active requests and marks the connection live on start. Outgoing keys go through
 * sendKey, which chooses a key code, a subclass key press or an app launch. socket, outputStream
 * and listenThread are shared with ClientTask, which clears them on disconnect, and PairingManager
 * is reused for PIN checks and reconnects.
 */
package app.androidtv;

import android.view.KeyEvent;

import build.BuildInfo;

import client.RemoteClient;

import com.pelsalio.sharp_remote.core.control.atv.RemoteConfigure;
import com.pelsalio.sharp_remote.core.control.atv.RemoteDeviceInfo;
import com.pelsalio.sharp_remote.core.control.atv.RemoteDirection;
import com.pelsalio.sharp_remote.core.control.atv.RemoteKeyInject;
import com.pelsalio.sharp_remote.core.control.atv.RemoteMessage;
import com.pelsalio.sharp_remote.core.control.atv.RemotePingResponse;
import com.pelsalio.sharp_remote.core.control.atv.RemoteSetActive;
import com.pelsalio.sharp_remote.core.model.data.DefinedApps;
import com.pelsalio.sharp_remote.core.model.data.DeviceApp;
import com.pelsalio.sharp_remote.core.model.data.DiscoveredDevice;
import com.google.android.gms.internal.measurement.o0_2;

import common.MergedCompanion;

import config.ClientConfig;

import connection.SocketConnector;

import contexts.ContextElement;

import control.RemoteControl;

import coroutines.CoroutineLabel;
import coroutines.DeferredResult;
import coroutines.Dispatch;
import coroutines.JobHandle;

import dispatchers.IoDispatcher;

import handlers.ExceptionHandler;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.UUID;

import javax.net.ssl.SSLSocket;

import jvmsupport.ReflectionSupport;

import launch.AppLaunchInfo;

import logging.AppLog;

import pairing.ConnectCoroutine;
import pairing.PairingManager;

import runtime.Helpers;
import runtime.KotlinSupport;

import state.ClientState;

import tasks.MessageListener;

public abstract class BaseAndroidTvClient extends RemoteClient implements RemoteControl {
    /**
     * PairingHandler flushes this logger in its pairing callbacks.
     */
    public static final MergedCompanion logger = new MergedCompanion(29, 0);
    public static final String tag = ReflectionSupport.kotlinClass(BaseAndroidTvClient.class).getSimpleName();
    /**
     * Assigned in doConnect and interrupted by ClientTask mode 0.
     */
    public Thread listenThread;
    public final int port;
    /**
     * socket and outputStream are assigned in doConnect and set to null by ClientTask mode 0;
     * writeMessage and V1 sendBytes check both first, so a write after a disconnect only logs.
     */
    public SSLSocket socket;
    public final SocketConnector connector;
    public final PairingManager pairing;
    public OutputStream outputStream;

    public BaseAndroidTvClient(SocketConnector socketConnector, PairingManager pairingManager, ClientConfig clientConfig) {
        super(clientConfig);
        this.connector = socketConnector;
        this.pairing = pairingManager;
        this.port = 6466;
        // Seeds the button table with seven entries. sendKey consults it only for strings other
        // than SHOW_ALL_APPS that keyCodeFromString maps to 0, then launches the matching entry's
        // path. The SHOW_ALL_APPS entry has no path because sendKey handles that string before the
        // lookup.
        apps.addAll(o0_2.u0(new DeviceApp[]{new DeviceApp(null, DefinedApps.ALL_APPS.getAppName(), "SHOW_ALL_APPS", null, null, null, null, 121, null), new DeviceApp(null, DefinedApps.NETFLIX.getAppName(), "KEYCODE_NETFLIX", null, "https://www.netflix.com/title.*", null, null, 105, null), new DeviceApp(null, DefinedApps.YOUTUBE.getAppName(), "KEYCODE_YOUTUBE", null, "https://www.youtube.com/title.*", null, null, 105, null), new DeviceApp(null, DefinedApps.PRIME.getAppName(), "KEYCODE_AMAZON_PRiME", null, "https://app.primevideo.com", null, null, 105, null), new DeviceApp(null, DefinedApps.PLAY_STORE.getAppName(), "KEYCODE_APPS_STORE", null, "https://play.google.com/store/apps/", null, null, 105, null), new DeviceApp(null, DefinedApps.SPOTIFY.getAppName(), "KEYCODE_SPOTIFY", null, "spotify://", null, null, 105, null), new DeviceApp(null, DefinedApps.DISNEY.getAppName(), "KEYCODE_DISNEY", null, "https://www.disneyplus.com", null, null, 105, null)}));
    }

    /**
     * Returns at once, because closing runs on a new thread as ClientTask mode 0; a caller such as
     * V1 handleMessage does not wait for the sockets to close.
     */
    public final void disconnectClient() {
        Thread thread = new Thread(new ClientTask(this, 0));
        thread.setName(tag + ".disconnectClient");
        thread.start();
    }

    /**
     * Runs on a ClientTask thread, or on the thread that calls PairingHandler.onPaired. Exceptions
     * are rethrown unchecked, and ClientTask sorts them into pairing, disconnect or log-only
     * cases.
     */
    public final void doConnect() {
        try {
            setState(ClientState.CONNECTING_ADAPTER);
            logEvent("doConnect", "start", "");
            AppLog.info("Connecting to: ".concat(getHost()));
            this.connector.connect(getHost(), this.port);
            // If the connector's socket is still null after connect, throwUninitialized or the
            // throw null after it aborts, so the code below always has a socket.
            SSLSocket sslSocket = this.connector.socket;
            if (sslSocket == null) {
                KotlinSupport.throwUninitialized("mSocket");
                throw null;
            }
            this.socket = sslSocket;
            // The output is set before the listener starts, so a reply to the device's first
            // message can be sent.
            Socket socket = this.socket;
            KotlinSupport.checkNotNull(socket);
            this.outputStream = socket.getOutputStream();
            final MessageListener messageListener = new MessageListener(this, sslSocket);
            Thread thread = new Thread(messageListener);
            this.listenThread = thread;
            thread.setName(tag + ".listenIncomingMessages");
            Thread thread2 = this.listenThread;
            KotlinSupport.checkNotNull(thread2);
            thread2.start();
            // The subclass hook runs last, so a first write such as V1's finds the stored stream
            // and a running listener.
            onConnected();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final boolean isConnected() {
        Socket socket = this.socket;
        // False before the first doConnect and after ClientTask mode 0 has set the socket to null.
        return socket != null && socket.isConnected();
    }

    @Override
    public final DeferredResult connect(DiscoveredDevice discoveredDevice) {
        KotlinSupport.checkParameter("device", discoveredDevice);
        setState(ClientState.CONNECTING_ADAPTER);
        String string = UUID.randomUUID().toString();
        KotlinSupport.checkExpression("toString(...)", string);
        sessionId = string;
        device = discoveredDevice;
        setHost(discoveredDevice.getIp());
        pendingConnection = o0_2.g();
        Thread thread = new Thread(new ClientTask(this, 1));
        thread.setName(tag + ".clientConnect");
        thread.start();
        return pendingConnection;
    }

    public abstract void launchApp(String str);

    /**
     * Empty by default; V1 overrides it to send its first write.
     */
    public void onConnected() {
    }

    @Override
    public void disconnect() {
        logEvent("disconnect", "disconnecting", "");
        disconnectClient();
        setConnected(false);
        PairingManager pairingManager = this.pairing;
        pairingManager.getClass();
        // After scheduling the socket close and reporting the loss, this launches a
        // ConnectCoroutine for the pairing manager on the IO dispatcher without waiting for it.
        KotlinSupport.launch(Helpers.scopeOf(Dispatch.IO), null, 0, new ConnectCoroutine(pairingManager, null), 3);
    }

    public void handleMessage(DataInputStream dataInputStream) {
        try {
            KotlinSupport.checkParameter("mInputStream", dataInputStream);
            // parseDelimitedFrom reads one length-prefixed message and returns null when the
            // stream is already at its end, which leads to the exception at the bottom.
            RemoteMessage message = RemoteMessage.parseDelimitedFrom(dataInputStream);
            if (message != null) {
                // Only the first matching field is handled, in the order ping, configure,
                // set-active, start. Each reply is written synchronously through writeMessage on
                // the calling thread, not through the coroutine-based sendMessage.
                if (message.hasRemotePingRequest()) {
                    // The ping value is echoed back unchanged in a RemotePingResponse.
                    int val1 = message.getRemotePingRequest().getVal1();
                    RemoteMessage.Builder messageBuilder = RemoteMessage.newBuilder();
                    RemotePingResponse.Builder pingResponseBuilder = RemotePingResponse.newBuilder();
                    pingResponseBuilder.setVal1(val1);
                    com.google.protobuf.i0 pingMessage = messageBuilder.setRemotePingResponse((RemotePingResponse) pingResponseBuilder.build()).build();
                    KotlinSupport.checkExpression("build(...)", pingMessage);
                    writeMessage((RemoteMessage) pingMessage);
                    return;
                }
                if (message.hasRemoteConfigure()) {
                    logEvent("handleRemoteMessage", "hasRemoteConfigure", "");
                    // The state moves to configuring before the reply that describes this app is
                    // written.
                    setState(ClientState.CONFIGURING_DEVICE);
                    RemoteDeviceInfo.Builder deviceInfoBuilder = RemoteDeviceInfo.newBuilder();
                    deviceInfoBuilder.setModel("androidtv_remote");
                    deviceInfoBuilder.setVendor("examplevendor");
                    deviceInfoBuilder.setUnknown1(1);
                    deviceInfoBuilder.setUnknown2("1");
                    deviceInfoBuilder.setPackageName(BuildInfo.APPLICATION_ID);
                    deviceInfoBuilder.setAppVersion(BuildInfo.VERSION_NAME);
                    RemoteDeviceInfo remoteDeviceInfo = (RemoteDeviceInfo) deviceInfoBuilder.build();
                    RemoteConfigure.Builder configureBuilder = RemoteConfigure.newBuilder();
                    configureBuilder.setCode1(622);
                    configureBuilder.setDeviceInfo(remoteDeviceInfo);
                    RemoteConfigure remoteConfigure = (RemoteConfigure) configureBuilder.build();
                    RemoteMessage.Builder configureMessageBuilder = RemoteMessage.newBuilder();
                    configureMessageBuilder.setRemoteConfigure(remoteConfigure);
                    com.google.protobuf.i0 configureMessage = configureMessageBuilder.build();
                    KotlinSupport.checkExpression("build(...)", configureMessage);
                    writeMessage((RemoteMessage) configureMessage);
                    return;
                }
                if (message.hasRemoteSetActive()) {
                    logEvent("handleRemoteMessage", "hasRemoteSetActive", "");
                    setState(ClientState.ACTIVATING_CONNECTION);
                    RemoteSetActive.Builder setActiveBuilder = RemoteSetActive.newBuilder();
                    setActiveBuilder.setActive(622);
                    RemoteSetActive remoteSetActive = (RemoteSetActive) setActiveBuilder.build();
                    RemoteMessage.Builder setActiveMessageBuilder = RemoteMessage.newBuilder();
                    setActiveMessageBuilder.setRemoteSetActive(remoteSetActive);
                    com.google.protobuf.i0 setActiveMessage = setActiveMessageBuilder.build();
                    KotlinSupport.checkExpression("build(...)", setActiveMessage);
                    writeMessage((RemoteMessage) setActiveMessage);
                    return;
                }
                if (message.hasRemoteStart()) {
                    logEvent("handleRemoteMessage", "hasRemoteStart", "");
                    AppLog.info("device is configured");
                    // In this handler, setConnected(true) is reached only for a start message.
                    setConnected(true);
                    return;
                } else {
                    // An IME key inject that carries app info reports its package and this
                    // client's protocol id to the listener; the message still ends in the
                    // unhandled-message log.
                    if (message.hasRemoteImeKeyInject() && message.getRemoteImeKeyInject().hasAppInfo()) {
                        String appPackage = message.getRemoteImeKeyInject().getAppInfo().getAppPackage();
                        KotlinSupport.checkNotNull(appPackage);
                        AppLaunchInfo appLaunchInfo = new AppLaunchInfo(appPackage);
                        String protocolId = getProtocolVersion().id;
                        listener.onAppLaunched(appLaunchInfo, protocolId);
                    }
                    AppLog.info("unhandled message");
                    return;
                }
            }
            AppLog.error("message is null");
            throw new Exception("message is null");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public abstract void sendKeyPress(int i);

    /**
     * Default single key: one SHORT key inject, sent asynchronously with the flag false. V1
     * replaces it with its byte payloads.
     */
    public void sendKeyCode(int i) {
        RemoteMessage.Builder messageBuilder = RemoteMessage.newBuilder();
        RemoteKeyInject.Builder keyInjectBuilder = RemoteKeyInject.newBuilder();
        keyInjectBuilder.setDirection(RemoteDirection.SHORT);
        keyInjectBuilder.setKeyCodeValue(i);
        com.google.protobuf.i0 keyMessage = messageBuilder.setRemoteKeyInject((RemoteKeyInject) keyInjectBuilder.build()).build();
        KotlinSupport.checkExpression("build(...)", keyMessage);
        sendMessage((RemoteMessage) keyMessage, false);
    }

    @Override
    public final void sendKey(String str) {
        KotlinSupport.checkParameter("keyValue", str);
        if (KotlinSupport.areEqual("SHOW_ALL_APPS", str)) {
            sendKeyPress(KeyEvent.keyCodeFromString("KEYCODE_HOME"));
            return;
        }
        int keyCode = KeyEvent.keyCodeFromString(str);
        if (keyCode != 0) {
            sendKeyCode(keyCode);
            return;
        }
        Object obj;
        Iterator it = apps.iterator();
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            } else {
                obj = it.next();
                if (KotlinSupport.areEqual(((DeviceApp) obj).getKeyCode(), str)) {
                    break;
                }
            }
        }
        DeviceApp deviceApp = (DeviceApp) obj;
        if (deviceApp != null) {
            launchApp(deviceApp.getPath());
        } else {
            AppLog.info("No button found: ".concat(str));
        }
    }

    @Override
    public final void validatePin(String str) {
        KotlinSupport.checkParameter("pinCode", str);
        setState(ClientState.VALIDATE_PIN);
        PairingManager pairingManager = this.pairing;
        pairingManager.getClass();
        try {
            AppLog.info("Authing pin");
            PairingHandler pairingHandler;
            if (str.length() > 0) {
                byte[] digest = pairingManager.pinDigest(str).digest();
                byte[] pinBytes = Helpers.hexToBytes(str);
                if (digest[0] == pinBytes[0]) {
                    AppLog.info("Good code");
                    pairingManager.sendSecret(digest);
                    return;
                }
                AppLog.error("err, pin code is incorrect");
                pairingHandler = pairingManager.getHandler();
            } else {
                AppLog.warn("err, pin code is empty");
                pairingHandler = pairingManager.getHandler();
            }
            pairingHandler.onPairFailed();
        } catch (Exception e) {
            AppLog.error("err, pin code had error: " + e.getMessage());
            pairingManager.getHandler().onPairFailed();
        }
    }

    /**
     * Synchronous write in protobuf length-delimited framing, the same framing that handleMessage
     * reads with parseDelimitedFrom; it only logs when the socket is closed or the stream is
     * unset.
     */
    public final void writeMessage(RemoteMessage remoteMessage) {
        try {
            Socket socket = this.socket;
            if (socket == null || !socket.isConnected()) {
                AppLog.error("Cannot send message: " + remoteMessage);
                return;
            }
            OutputStream outputStream = this.outputStream;
            if (outputStream != null) {
                remoteMessage.writeDelimitedTo(outputStream);
            } else {
                AppLog.error("Cannot send message: " + remoteMessage);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns at once: the message and flag go to a SendMessageCoroutine on the IO dispatcher,
     * under a fresh job and a .sendMessage label, so separate calls run as separate coroutines.
     */
    public final void sendMessage(final RemoteMessage remoteMessage, boolean z) {
        ExceptionHandler exceptionHandler = new ExceptionHandler(2);
        IoDispatcher dispatcher = Dispatch.IO;
        JobHandle job = Helpers.newJob();
        dispatcher.getClass();
        ContextElement context = KotlinSupport.combineContext(dispatcher, job);
        String tag = BaseAndroidTvClient.tag;
        KotlinSupport.checkNotNull(tag);
        String name = tag.concat(".sendMessage");
        KotlinSupport.launch(Helpers.scopeOf(context.plus(new CoroutineLabel(name))), exceptionHandler, 0, new SendMessageCoroutine(z, this, remoteMessage, null), 2);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
