/*
 * Names every button code a remote definition can use, and converts between constants and their
 * string values. The remote controls key their own tables by getValue().
 */
package com.pelsalio.sharp_remote.common;

/**
 * The key codes that remote definitions give their buttons. Values are Android key names where
 * Android has one, so Utils.fetchKeyCode can pass them to KeyEvent.keyCodeFromString.
 */
public enum ButtonKeyCode {
    BACK("KEYCODE_BACK"),
    CHANNEL_DOWN("KEYCODE_CHANNEL_DOWN"),
    CHANNEL_UP("KEYCODE_CHANNEL_UP"),
    DPAD_DOWN("KEYCODE_DPAD_DOWN"),
    DPAD_LEFT("KEYCODE_DPAD_LEFT"),
    DPAD_RIGHT("KEYCODE_DPAD_RIGHT"),
    DPAD_UP("KEYCODE_DPAD_UP"),
    ENTER("KEYCODE_ENTER"),
    /**
     * EPG, EXIT, INTERNET, MEDIA_OPEN, NETFLIX, QMENU, THREE_D and YOUTUBE carry bare words
     * instead of KEYCODE_ names. PanasonicRemote maps several of them to its own commands.
     */
    EPG("EPG"),
    ESCAPE("KEYCODE_ESCAPE"),
    EXIT("EXIT"),
    GUIDE("KEYCODE_GUIDE"),
    HOME("KEYCODE_HOME"),
    INFO("KEYCODE_INFO"),
    INTERNET("INTERNET"),
    KEYCODE_0("KEYCODE_0"),
    KEYCODE_1("KEYCODE_1"),
    KEYCODE_2("KEYCODE_2"),
    KEYCODE_3("KEYCODE_3"),
    KEYCODE_4("KEYCODE_4"),
    KEYCODE_5("KEYCODE_5"),
    KEYCODE_6("KEYCODE_6"),
    KEYCODE_7("KEYCODE_7"),
    KEYCODE_8("KEYCODE_8"),
    KEYCODE_9("KEYCODE_9"),
    KEYCODE_3D_MODE("KEYCODE_3D_MODE"),
    /**
     * Here the constant name and the value differ, as they also do for SUBTITLE, TELE_TXT and
     * MEDIA_PREV. get() matches on the value, so get("LANGUAGE") finds nothing.
     */
    LANGUAGE("KEYCODE_LANGUAGE_SWITCH"),
    LAST_CHANNEL("KEYCODE_LAST_CHANNEL"),
    MEDIA_FAST_FORWARD("KEYCODE_MEDIA_FAST_FORWARD"),
    MEDIA_NEXT("KEYCODE_MEDIA_NEXT"),
    MEDIA_OPEN("MEDIA_OPEN"),
    MEDIA_PAUSE("KEYCODE_MEDIA_PAUSE"),
    MEDIA_PLAY("KEYCODE_MEDIA_PLAY"),
    MEDIA_PLAY_PAUSE("KEYCODE_MEDIA_PLAY_PAUSE"),
    MEDIA_PREV("KEYCODE_MEDIA_PREVIOUS"),
    MEDIA_RECORD("KEYCODE_MEDIA_RECORD"),
    MEDIA_REWIND("KEYCODE_MEDIA_REWIND"),
    MEDIA_STOP("KEYCODE_MEDIA_STOP"),
    MENU("KEYCODE_MENU"),
    NETFLIX("NETFLIX"),
    POWER("KEYCODE_POWER"),
    PROG_BLUE("KEYCODE_PROG_BLUE"),
    PROG_GREEN("KEYCODE_PROG_GREEN"),
    PROG_RED("KEYCODE_PROG_RED"),
    PROG_YELLOW("KEYCODE_PROG_YELLOW"),
    QMENU("QMENU"),
    SEARCH("KEYCODE_SEARCH"),
    SETTINGS("KEYCODE_SETTINGS"),
    SUBTITLE("KEYCODE_CAPTIONS"),
    TELE_TXT("KEYCODE_TV_TELETEXT"),
    THREE_D("THREE_D"),
    TV("KEYCODE_TV"),
    VOLUME_DOWN("KEYCODE_VOLUME_DOWN"),
    VOLUME_MUTE("KEYCODE_VOLUME_MUTE"),
    VOLUME_UP("KEYCODE_VOLUME_UP"),
    YOUTUBE("YOUTUBE");

    /**
     * Definitions refer to buttons by this string, not by the constant's name.
     */
    private final String value;

    ButtonKeyCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for a value that no constant has.
     */
    public static ButtonKeyCode get(String value) {
        // A linear scan over all constants. equals is case-sensitive, so "keycode_back" returns
        // null, and a null value also returns null.
        for (ButtonKeyCode code : values()) {
            if (code.value.equals(value)) {
                return code;
            }
        }
        return null;
    }
}
