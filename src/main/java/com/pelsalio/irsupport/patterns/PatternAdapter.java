/*
 * Packs a PatternConverter's frequency and microsecond durations into the TransmitInfo that
 * InfraRed.transmit sends.
 */
package com.pelsalio.irsupport.patterns;

import com.pelsalio.irsupport.transmit.TransmitInfo;
import com.pelsalio.irsupport.transmit.TransmitterType;

/**
 * Shapes a converted pattern for a transmitter type.
 */
public class PatternAdapter {

    private final TransmitterType transmitterType;

    public PatternAdapter(TransmitterType transmitterType) {
        this.transmitterType = transmitterType;
    }

    /**
     * ConsumerIrManager takes microseconds, so the pattern is passed on as converted. An
     * Undefined transmitter gets the same shape; it sends nothing anyway.
     */
    public TransmitInfo createTransmitInfo(PatternConverter converter) {
        // getMicroseconds returns a copy, so the TransmitInfo holds an array that the converter no
        // longer touches.
        return new TransmitInfo(converter.getFrequency(), converter.getMicroseconds());
    }
}
