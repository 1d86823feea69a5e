package com.pelsalio.irsupport.transmit;

/**
 * The kind of infrared transmitter available on the device.
 */
public enum TransmitterType {
    /** No usable transmitter was found. */
    Undefined,
    /** The system ConsumerIrManager with an infrared emitter. */
    Actual
}
