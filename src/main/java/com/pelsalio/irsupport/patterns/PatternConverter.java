/*
 * Converts an infrared code into the microsecond on/off timings the platform transmitter takes.
 * The work is done once in the constructor, and the result cannot change afterwards.
 */
package com.pelsalio.irsupport.patterns;

/**
 * Turns an infrared code into alternating on/off durations in microseconds.
 */
public class PatternConverter {

    private final int frequency;
    /**
     * Never handed out directly; getMicroseconds returns a copy.
     */
    private final int[] microseconds;

    /**
     * For {@link PatternType#Cycles} each value becomes value * 1,000,000 / frequency
     * microseconds, rounded to the nearest integer; {@link PatternType#Intervals} values are
     * taken unchanged.
     *
     * @throws IllegalArgumentException when type or code is null, or when a Cycles code has a
     *                                  frequency that is not positive
     */
    public PatternConverter(PatternType type, int frequency, int[] code) {
        if (type == null || code == null) {
            throw new IllegalArgumentException("type and code are required");
        }
        this.frequency = frequency;
        if (type == PatternType.Cycles) {
            if (frequency <= 0) {
                throw new IllegalArgumentException("frequency must be positive: " + frequency);
            }
            microseconds = new int[code.length];
            for (int i = 0; i < code.length; i++) {
                // For example, 21 cycles at 38000 Hz gives 21 * 1,000,000 / 38000 = 552.63, which
                // rounds to 553 µs. The double literal keeps the product from overflowing int.
                microseconds[i] = (int) Math.round(code[i] * 1_000_000.0 / frequency);
            }
        } else {
            // Copied so that later writes to the caller's array do not reach this pattern.
            microseconds = code.clone();
        }
    }

    public int getFrequency() {
        return frequency;
    }

    public int[] getMicroseconds() {
        return microseconds.clone();
    }
}
