/*
 * Lists the device kinds a remote can target and turns stored strings back into constants, never
 * returning null.
 */
package com.pelsalio.sharp_remote.common;

/**
 * The kind of device a remote talks to. Values are lowercase brand words, matched against
 * lowercased device descriptions; "default" is the remote definitions' default.
 */
public enum RemoteType {
    DEFAULT("default"),
    AMAZON("amazon"),
    LG("lg"),
    SAMSUNG("samsung"),
    HISENSE("hisense"),
    FINLUX("finlux"),
    HAIER("haier"),
    HITACHI("hitachi"),
    TOSHIBA("toshiba"),
    JVC("jvc"),
    VESTEL("vestel"),
    SONY("sony"),
    SKY("sky"),
    /**
     * The kind given to every remote that is not smart, as MainActivity.setAppRemote assigns it.
     */
    IR("ir"),
    VIZIO("vizio"),
    TCL("tcl"),
    ROKU("roku"),
    FIRETV("firetv"),
    PANASONIC("panasonic"),
    PHILIPS("philips"),
    SHARP("sharp");

    private final String value;

    RemoteType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns DEFAULT for a value that no constant has.
     */
    public static RemoteType get(String value) {
        // The match is exact and case-sensitive, so "LG" and null both fall back to DEFAULT and
        // only "lg" gives LG.
        for (RemoteType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return DEFAULT;
    }
}
