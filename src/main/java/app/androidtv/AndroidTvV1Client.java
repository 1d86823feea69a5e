/*
 * Speaks a byte-framed protocol over the socket and output stream that BaseAndroidTvClient sets
 * up. Key presses and app launches are handed to IO-dispatcher coroutines, and launches finally
 * write through sendBytes. Incoming data reaches handleMessage, which reads a 4-byte header and
 * acts on its second byte. The configured flag and retryCount are shared between handleMessage and
 * disconnect. A configure reply marks the connection as live or lost, and a long run of
 * unrecognised headers before configuration ends the session.
 */
package app.androidtv;

import android.content.Intent;
import android.net.Uri;

import client.ProtocolVersion;

import com.google.android.gms.internal.measurement.o0_2;

import config.ClientConfig;

import connection.SocketConnector;

import contexts.ContextElement;

import coroutines.CoroutineLabel;
import coroutines.Dispatch;
import coroutines.JobHandle;

import dispatchers.IoDispatcher;

import handlers.ExceptionHandler;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import jvmsupport.ReflectionSupport;

import keys.KeyPayloadV1;

import logging.AppLog;

import pairing.PairingManager;

import res.Strings;

import runtime.Helpers;
import runtime.KotlinSupport;

public final class AndroidTvV1Client extends BaseAndroidTvClient {
    /**
     * The simple class name, used as the prefix of coroutine labels such as
     * AndroidTvV1Client.launchApp.
     */
    public static final String handlerTag = ReflectionSupport.kotlinClass(AndroidTvV1Client.class).getSimpleName();
    /**
     * Set when the device reports type 7 and cleared by disconnect; while it is false,
     * unrecognised headers count toward the disconnect limit.
     */
    public boolean configured;
    /**
     * Counts unrecognised headers since the last type 20, 8 or 7 header, each of which resets it
     * to zero.
     */
    public int retryCount;

    public AndroidTvV1Client(SocketConnector socketConnector, PairingManager pairingManager, ClientConfig clientConfig) {
        super(socketConnector, pairingManager, clientConfig);
    }

    /**
     * Writes and flushes only when the socket exists and is connected and an output stream is set;
     * otherwise it only logs. I/O exceptions are rethrown unchecked to the caller, such as
     * LaunchIntentCoroutine or handleMessage answering a ping.
     */
    public final void sendBytes(byte[] bytes) {
        try {
            Socket socket = this.socket;
            if (socket != null && socket.isConnected()) {
                OutputStream outputStream = this.outputStream;
                if (outputStream != null) {
                    outputStream.write(bytes);
                    OutputStream outputStream2 = this.outputStream;
                    KotlinSupport.checkNotNull(outputStream2);
                    outputStream2.flush();
                    return;
                }
            }
            AppLog.error("Cannot send message: " + bytes);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns at once: both payloads and the flag go to a SendKeyBytesCoroutine launched on the IO
     * dispatcher under a fresh job and a .sendMessage label.
     */
    public final void sendKeyBytes(byte[] first, byte[] second, boolean z) {
        ExceptionHandler exceptionHandler = new ExceptionHandler(4);
        IoDispatcher dispatcher = Dispatch.IO;
        JobHandle job = Helpers.newJob();
        dispatcher.getClass();
        ContextElement context = KotlinSupport.combineContext(dispatcher, job);
        String tag = AndroidTvV1Client.handlerTag;
        KotlinSupport.checkNotNull(tag);
        String name = tag.concat(".sendMessage");
        KotlinSupport.launch(Helpers.scopeOf(context.plus(new CoroutineLabel(name))), exceptionHandler, 0, new SendKeyBytesCoroutine(this, first, z, second, null), 2);
    }

    @Override
    public final void disconnect() {
        // Cleared before the base teardown so that, after a reconnect, unrecognised headers count
        // toward the limit again until the device confirms configuration.
        this.configured = false;
        super.disconnect();
    }

    @Override
    public final ArrayList getConfigurationInfo() {
        return o0_2.B(new Integer[]{Integer.valueOf(Strings.atv_configuration_info_1), Integer.valueOf(Strings.atv_configuration_info_2)});
    }

    @Override
    public final ProtocolVersion getProtocolVersion() {
        return ProtocolVersion.ANDROID_V1;
    }

    @Override
    public final void launchApp(String str) {
        KotlinSupport.checkParameter("path", str);
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
        intent.putExtra("deeplink", "&source_type=1");
        intent.addFlags(32);
        ExceptionHandler exceptionHandler = new ExceptionHandler(3);
        IoDispatcher dispatcher = Dispatch.IO;
        JobHandle job = Helpers.newJob();
        dispatcher.getClass();
        ContextElement context = KotlinSupport.combineContext(dispatcher, job);
        String tag = AndroidTvV1Client.handlerTag;
        KotlinSupport.checkNotNull(tag);
        String name = tag.concat(".launchApp");
        KotlinSupport.launch(Helpers.scopeOf(context.plus(new CoroutineLabel(name))), exceptionHandler, 0, new LaunchIntentCoroutine(this, intent, null), 2);
    }

    @Override
    public final void onConnected() {
        // Called by doConnect once the listener thread is running; an empty array writes nothing
        // but still flushes the stream.
        sendBytes(new byte[0]);
    }

    @Override
    public final void sendKeyCode(int i) {
        // Both payloads are encoded from the same key code with 0 and 1; sendKeyPress differs only
        // by passing true as the flag.
        sendKeyBytes(KeyPayloadV1.encode(i, 0), KeyPayloadV1.encode(i, 1), false);
    }

    @Override
    public final void sendKeyPress(int i) {
        sendKeyBytes(KeyPayloadV1.encode(i, 0), KeyPayloadV1.encode(i, 1), true);
    }

    @Override
    public final void handleMessage(DataInputStream dataInputStream) {
        try {
            KotlinSupport.checkParameter("mInputStream", dataInputStream);
            byte[] header = new byte[4];
            // readFully blocks until all 4 bytes arrive and throws EOFException if the stream ends
            // first, which is rethrown unchecked.
            dataInputStream.readFully(header);
            String string = Arrays.toString(header);
            KotlinSupport.checkExpression("toString(this)", string);
            AppLog.info("Got incoming message: ".concat(string));
            // the second byte carries the message type
            byte type = header[1];
            // Type 20 is answered as a ping with an empty write and flush, and the unknown-header
            // count restarts.
            if (type == 20) {
                AppLog.info("ping...");
                this.retryCount = 0;
                sendBytes(new byte[0]);
            } else if (type == 8) {
                AppLog.error("device failed to configure");
                logEvent("handleRemoteMessage", "device configure failed", "");
                this.retryCount = 0;
                disconnect();
                setConnected(false);
            } else if (type == 7) {
                AppLog.info("device is configured");
                logEvent("handleRemoteMessage", "device configure success", "");
                this.retryCount = 0;
                this.configured = true;
                setConnected(true);
            } else {
                // Example: with retryCount at 20 and configured false, the next unrecognised
                // header makes it 21, which is above 20, so the client disconnects; once
                // configured, the count keeps rising but never disconnects.
                int i = this.retryCount + 1;
                this.retryCount = i;
                if (i > 20 && !this.configured) {
                    logEvent("handleRemoteMessage", "unknown", "");
                    disconnect();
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
