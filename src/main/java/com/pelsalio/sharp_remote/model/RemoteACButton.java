/*
 * Holds the values of one AC button entry; only the code and the frequency can be read back.
 */
package com.pelsalio.sharp_remote.model;

/**
 * One entry of an AC remote's btnData: a named IR code (or a limit such as AC_MAX_DEGREE) and its
 * frequency, -1 when the definition gives none.
 */
public class RemoteACButton {

    private String name;
    private String btnType;
    /**
     * The code is kept as text, and this class neither parses nor checks it.
     */
    private String val;
    private int freq;

    public RemoteACButton(String name, String btnType, String val, int freq) {
        this.name = name;
        this.btnType = btnType;
        this.val = val;
        this.freq = freq;
    }

    public String getVal() {
        return val;
    }

    public int getFreq() {
        return freq;
    }
}
