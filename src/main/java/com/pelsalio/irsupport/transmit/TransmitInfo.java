/*
 * Holds the frequency and pattern that InfraRed.transmit passes to the platform; a null pattern
 * makes transmit return false.
 */
package com.pelsalio.irsupport.transmit;

/**
 * What a transmitter sends: the carrier frequency in hertz and the on/off pattern, already shaped
 * for that transmitter.
 */
public class TransmitInfo {

    private final int frequency;
    private final int[] pattern;

    public TransmitInfo(int frequency, int[] pattern) {
        this.frequency = frequency;
        // Stored as given, not copied, and getPattern returns this same array.
        this.pattern = pattern;
    }

    public int getFrequency() {
        return frequency;
    }

    public int[] getPattern() {
        return pattern;
    }
}
