/*
 * Wraps the platform infrared service so an app can send one pattern at a time. detect() only
 * probes for an emitter and changes no state. createTransmitter() caches the manager and sets
 * transmitterType, and transmit() refuses to send unless that pair says Actual. start() and stop()
 * do nothing, so the working order is detect, then createTransmitter, then any number of transmit
 * calls.
 */
package com.pelsalio.irsupport;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import com.pelsalio.irsupport.transmit.TransmitInfo;
import com.pelsalio.irsupport.transmit.TransmitterType;

/**
 * Sends infrared codes through the system ConsumerIrManager. Call detect() and
 * createTransmitter() before transmitting.
 */
public class InfraRed {

    private final Context context;
    /**
     * Stays Undefined until createTransmitter finds a manager, and transmit checks it before every
     * send.
     */
    private TransmitterType transmitterType = TransmitterType.Undefined;
    /**
     * Cached by createTransmitter so that transmit does not look up the service on each send. It
     * is null whenever transmitterType is Undefined.
     */
    private ConsumerIrManager manager;

    public InfraRed(Context context) {
        this.context = context;
    }

    /**
     * Actual when the ConsumerIrManager service exists and reports an emitter; Undefined when it
     * is missing, has no emitter or throws.
     */
    public TransmitterType detect() {
        // Looked up fresh on each call and never stored, so calling detect leaves the transmitter
        // state as it was.
        ConsumerIrManager irManager = findManager();
        try {
            if (irManager != null && irManager.hasIrEmitter()) {
                return TransmitterType.Actual;
            }
        } catch (Exception e) {
            // A failing service counts as no emitter.
        }
        return TransmitterType.Undefined;
    }

    /**
     * Prepares the transmitter for the given type. Asking for Actual when the service is not
     * available leaves the type Undefined.
     */
    public void createTransmitter(TransmitterType type) {
        // Both fields are reset first, so a failed or non-Actual request never leaves an earlier
        // manager in use.
        manager = null;
        transmitterType = TransmitterType.Undefined;
        // Unlike detect, this checks only that the service exists, not hasIrEmitter.
        if (type == TransmitterType.Actual) {
            manager = findManager();
            if (manager != null) {
                transmitterType = TransmitterType.Actual;
            }
        }
    }

    public TransmitterType getTransmitterType() {
        return transmitterType;
    }

    /**
     * ConsumerIrManager needs no session, so there is nothing to open.
     */
    public void start() {
    }

    /**
     * ConsumerIrManager holds no session, so there is nothing to release.
     */
    public void stop() {
    }

    /**
     * @return true only when ConsumerIrManager.transmit returned without an exception; false for
     * an Undefined transmitter, a missing manager or pattern, or a failure
     */
    public boolean transmit(TransmitInfo info) {
        if (transmitterType != TransmitterType.Actual || manager == null
                || info == null || info.getPattern() == null) {
            return false;
        }
        try {
            // The frequency is in hertz and the pattern holds alternating on/off durations in
            // microseconds, as PatternConverter produces them.
            manager.transmit(info.getFrequency(), info.getPattern());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private ConsumerIrManager findManager() {
        try {
            Object service = context.getSystemService(Context.CONSUMER_IR_SERVICE);
            // instanceof is also false for null, so a missing service gives null rather than an
            // exception.
            return service instanceof ConsumerIrManager ? (ConsumerIrManager) service : null;
        } catch (Exception e) {
            return null;
        }
    }
}
