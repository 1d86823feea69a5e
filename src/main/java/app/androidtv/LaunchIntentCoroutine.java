/*
 * Coroutine body launched by AndroidTvV1Client.launchApp that turns an Intent into one framed
 * packet and writes it with sendBytes. It serializes the intent to a URI string, rejects bodies
 * over 2048 bytes, appends the bytes after the packet header, writes the body length into the
 * header and copies out only the used bytes.
 */
package app.androidtv;

import android.content.Intent;

import charsets.CharsetDefaults;

import contexts.ContinuationHandle;

import coroutines.CoroutineScopeHandle;

import functions.Callable2;

import java.nio.ByteBuffer;

import packets.PacketHeader;
import packets.PacketWriter;

import runtime.KotlinSupport;

import suspendlambda.SuspendLambdaBase;

import suspension.SuspendState;

import unit.UnitValue;

public final class LaunchIntentCoroutine extends SuspendLambdaBase implements Callable2 {
    public final AndroidTvV1Client client;
    public final Intent intent;

    public LaunchIntentCoroutine(AndroidTvV1Client androidTvV1Client, Intent intent, ContinuationHandle continuation) {
        super(2, continuation);
        this.client = androidTvV1Client;
        this.intent = intent;
    }

    @Override
    public final ContinuationHandle create(Object obj, ContinuationHandle continuation) {
        return new LaunchIntentCoroutine(this.client, this.intent, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((LaunchIntentCoroutine) create((CoroutineScopeHandle) obj, (ContinuationHandle) obj2)).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        SuspendState suspendState = SuspendState.COROUTINE_SUSPENDED;
        KotlinSupport.throwOnFailure(obj);
        AndroidTvV1Client client = this.client;
        client.getClass();
        String uri = this.intent.toUri(4);
        KotlinSupport.checkNotNull(uri);
        byte[] bytes = uri.getBytes(CharsetDefaults.DEFAULT);
        KotlinSupport.checkExpression("this as java.lang.String).getBytes(charset)", bytes);
        // A body of exactly 2048 bytes is still accepted; a longer one throws out of invokeSuspend
        // before anything is written.
        if (bytes.length > 2048) {
            throw new IllegalArgumentException("Intent is too long");
        }
        PacketWriter writer = new PacketWriter((PacketHeader) null);
        ((ByteBuffer) writer.buffer).put(bytes);
        // Example: with the 4-byte header already in the buffer, a 100-byte URI leaves the
        // position at 104, so 100 is stored as the length.
        ByteBuffer buffer = (ByteBuffer) writer.buffer;
        // length field at offset 2 excludes the 4-byte header
        buffer.putShort(2, (short) (buffer.position() - 4));
        // The absolute putShort did not move the position, so the copy takes exactly header plus
        // body from the backing array, starting at arrayOffset.
        byte[] packet = new byte[((ByteBuffer) writer.buffer).position()];
        System.arraycopy(((ByteBuffer) writer.buffer).array(), ((ByteBuffer) writer.buffer).arrayOffset(), packet, 0,
                ((ByteBuffer) writer.buffer).position());
        client.sendBytes(packet);
        return UnitValue.INSTANCE;
    }
}
