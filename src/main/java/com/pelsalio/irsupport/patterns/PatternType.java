package com.pelsalio.irsupport.patterns;

/**
 * The unit of the values in an infrared code.
 */
public enum PatternType {
    /** Each value is a number of carrier cycles. */
    Cycles,
    /** Each value is a duration in microseconds. */
    Intervals
}
