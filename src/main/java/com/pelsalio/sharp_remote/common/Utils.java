/*
 * Static helpers for an Android remote-control app, grouped as SharedPreferences flags and
 * counters, asset and resource lookup, unit conversion, IR code parsing, a factory that picks an
 * IRemoteControl implementation for a RemoteType, XML and network helpers, and byte-array
 * utilities. The class holds only constants; all mutable state lives in the SharedPreferences the
 * caller passes in. A getter and its matching update therefore see the same value only when they
 * are given the same preferences file. The methods do not call each other except through shared
 * keys and small helpers such as the key-prefix builder and the hex decoder.
 */
package com.pelsalio.sharp_remote.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.pelsalio.sharp_remote.remotecontrol.AndroidBasedSmartRemote;
import com.pelsalio.sharp_remote.remotecontrol.ConnectSDKRemote;
import com.pelsalio.sharp_remote.remotecontrol.FireTVRemote;
import com.pelsalio.sharp_remote.remotecontrol.IRemoteControl;
import com.pelsalio.sharp_remote.remotecontrol.InfraredRemote;
import com.pelsalio.sharp_remote.remotecontrol.MqttRemote;
import com.pelsalio.sharp_remote.remotecontrol.PanasonicRemote;
import com.pelsalio.sharp_remote.remotecontrol.PhilipsRemote;
import com.pelsalio.sharp_remote.remotecontrol.RokuRemote;
import com.pelsalio.sharp_remote.remotecontrol.SamsungRemote;
import com.pelsalio.sharp_remote.remotecontrol.SharpRemote;
import com.pelsalio.sharp_remote.remotecontrol.SkyQRemote;
import com.pelsalio.sharp_remote.remotecontrol.SonyRemote;
import com.pelsalio.sharp_remote.remotecontrol.VestelRemote;
import com.pelsalio.sharp_remote.remotecontrol.VizioRemote;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Utils {

    public static final String IMAGE_FILE_EXTENSION = ".webp";
    public static final int NORMAL_CHANCE_FOR_INTERSTITIAL_AD = 50;
    public static final int HIGH_CHANCE_FOR_INTERSTITIAL_AD = 80;
    public static final String APP_EMAIL = "support@remote-app.example";
    public final static String REMOTES_ASSET_FOLDER = "remotes";
    public final static String NAV_BG_ASSET_FOLDER = "navbgs";
    public final static String REMOTE_CARD_NO_IMAGE_FILE_NAME = "no_image";
    /**
     * URI prefix under which Android exposes the APK's assets folder, so asset paths such as those
     * from listAssetFilesInFolder can be joined after it.
     */
    public final static String ASSET_PATH = "file:///android_asset";
    public final static String DONT_SHOW_DIALOG_MSG = "DONT_SHOW_DIALOG_CHECKBOX";
    public final static String ENABLE_VIBRATE = "ENABLE_VIBRATE";
    public final static String SHOWED_IS_REMOTE_WORKING_DIALOG = "SHOWED_IS_REMOTE_WORKING_DIALOG";
    public final static String SHOWED_IS_REMOTE_WORKING_DIALOG02 = "SHOWED_IS_REMOTE_WORKING_DIALOG02";
    /**
     * Prepended to a remote name by generateShowRemoteWorkMessageSharedPrefName to build one
     * preference key per remote.
     */
    public final static String SHARED_PREF_REMOTE_WORK_MSG_PREFIX = "SHOW_REMOTE_WORK_MSG_";
    public final static String settingsTAG = "remotesAppSettings";
    private final static String LAST_GAMES_ADS_TIMESTAMP = "LAST_GAMES_ADS_TIMESTAMP";
    private final static String IS_ADS_FREE_KEY = "IS_ADS_FREE_KEY";
    private final static String SMALL_GAME_IN_REMOTE_PRESS_COUNTER = "SMALL_GAME_IN_REMOTE_PRESS_COUNTER";
    private final static String NUMBER_OF_APP_USAGES_KEY = "NUMBER_OF_APP_USAGES_KEY";
    public final static Boolean FLAG_PROD = true;

    /**
     * Vibrates for 20 ms only when the user setting allows it. The setting defaults to on, so
     * vibration happens until the key is stored as false.
     */
    public static void vibrate(Vibrator vibrator, SharedPreferences prefs) {
        if (isEnableVibrate(prefs)) {
            // VibrationEffect exists only from API 26, so older devices use the duration-only
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(20);
            }
        }
    }

    public static boolean isLastGameAdsTimestampExists(SharedPreferences prefs) {
        return prefs.contains(LAST_GAMES_ADS_TIMESTAMP);
    }

    public static long getLastGameAdsTimestamp(SharedPreferences prefs) {
        // Stored in seconds, not milliseconds. A missing key yields the current time, so callers
        // that must tell "never set" apart from "just set" check isLastGameAdsTimestampExists
        // first.
        return prefs.getLong(LAST_GAMES_ADS_TIMESTAMP, System.currentTimeMillis() / 1000);
    }

    public static void updateLastGameAdsTimestamp(SharedPreferences prefs) {
        prefs.edit().putLong(LAST_GAMES_ADS_TIMESTAMP, System.currentTimeMillis() / 1000).apply();
    }

    public static boolean getAdsFreeDevice(SharedPreferences prefs) {
        return prefs.getBoolean(IS_ADS_FREE_KEY, false);
    }

    public static void updateAdsFreeDevice(SharedPreferences prefs) {
        // Only ever writes true; no method here clears the flag.
        prefs.edit().putBoolean(IS_ADS_FREE_KEY, true).apply();
    }

    public static void updateIsShowedRemoteNotWorkingDialog01(SharedPreferences prefs) {
        prefs.edit().putBoolean(SHOWED_IS_REMOTE_WORKING_DIALOG, true).apply();
    }

    public static boolean getIsShowedRemoteNotWorkingDialog01(SharedPreferences prefs) {
        return prefs.getBoolean(SHOWED_IS_REMOTE_WORKING_DIALOG, false);
    }

    public static void updateIsShowedRemoteNotWorkingDialog02(SharedPreferences prefs) {
        prefs.edit().putBoolean(SHOWED_IS_REMOTE_WORKING_DIALOG02, true).apply();
    }

    public static boolean getIsShowedRemoteNotWorkingDialog02(SharedPreferences prefs) {
        return prefs.getBoolean(SHOWED_IS_REMOTE_WORKING_DIALOG02, false);
    }

    public static int getNumOfAppUsages(SharedPreferences prefs) {
        return prefs.getInt(NUMBER_OF_APP_USAGES_KEY, 0);
    }

    public static void updateNumOfAppUsages(SharedPreferences prefs) {
        // Read then write back plus one, so the first call on a missing key stores 1.
        int currUsages = getNumOfAppUsages(prefs);
        prefs.edit().putInt(NUMBER_OF_APP_USAGES_KEY, ++currUsages).apply();
    }

    public static int getNumOfSmallAdPress(SharedPreferences prefs) {
        return prefs.getInt(SMALL_GAME_IN_REMOTE_PRESS_COUNTER, 0);
    }

    public static void updateNumOfSmallAdPress(SharedPreferences prefs) {
        int numOfPress = getNumOfSmallAdPress(prefs);
        prefs.edit().putInt(SMALL_GAME_IN_REMOTE_PRESS_COUNTER, ++numOfPress).apply();
    }

    public static boolean isEnableVibrate(SharedPreferences prefs) {
        return prefs.getBoolean(ENABLE_VIBRATE, true);
    }

    public static boolean isRemoteWorking(SharedPreferences prefs, String sharedPrefName) {
        // Uses the given key as-is with a default of true, unlike getShowRemoteWorkMessage, which
        // adds the prefix itself.
        return prefs.getBoolean(sharedPrefName, true);
    }

    /**
     * Returns asset paths that keep the folder prefix, e.g. "remotes/x.webp". An empty folder, a
     * missing folder or an IOException all give an empty list.
     */
    public static List<String> listAssetFilesInFolder(Context context, String folder) {
        List<String> filesNames = new ArrayList<>();
        try {
            String[] files = context.getAssets().list(folder);
            if (files.length > 0) { // found folder or files
                for (String f : files) {
                    filesNames.add(folder + "/" + f);
                }
            }
        } catch (IOException ignored) {
        }

        return filesNames;
    }

    public static int getRemoteDrawable(Context ctx, String logoName) {
        int code = -1;
        try {
            // getIdentifier returns 0 when no drawable has that name, so -1 comes back only if the
            // lookup itself throws.
            code = ctx.getResources().getIdentifier(logoName, "drawable", ctx.getPackageName());
        } catch (Exception ignored) {
        }

        return code;
    }

    public static float convertPxToDp(Context ctx, float px) {
        // Divides by densityDpi/160; at 480 dpi the factor is 3, so 90 px becomes 30 dp.
        return px / ((float) ctx.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertDpToPx(Context ctx, float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Turns a Pronto hex string into decimal burst durations. Words are split on ", " if any comma
     * is present, otherwise on a single space. The first four words are dropped as header. For
     * example, "0000 006D 0002 0000 0156 00AB 0015 0040" gives [342, 171, 21, 64]. Fewer than four
     * words throws IndexOutOfBoundsException, and a non-hex body word throws
     * NumberFormatException.
     */
    public static int[] prontoHex2Raw(String prontoHex) {
        String split = " ";
        if (prontoHex.contains(","))
            split = ", ";

        List<String> out = new ArrayList<>(Arrays.asList(prontoHex.split(split)));
        out.remove(0);
        try {
            // The frequency word is parsed only as a check and its value is discarded. A parse
            // failure is printed, not rethrown, so the header is still removed.
            Integer.parseInt(out.remove(0), 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        out.remove(0);
        out.remove(0);

        // Each list entry is overwritten with its decimal text and then parsed again into the int
        // array below.
        for (int i = 0; i < out.size(); i++) {
            out.set(i, Integer.toString(Integer.parseInt(out.get(i), 16)));
        }

        int[] ret = new int[out.size()];
        int j = 0;
        for (String i : out)
            ret[j++] = Integer.parseInt(i);

        return ret;
    }

    /**
     * Same separator rule as prontoHex2Raw, but the words are already decimal and nothing is
     * skipped: "9000, 4500" gives [9000, 4500]. Any non-decimal word throws NumberFormatException.
     */
    public static int[] processIrCodeToArray(String input) {
        String split = " ";
        if (input.contains(","))
            split = ", ";

        List<String> out = new ArrayList<>(Arrays.asList(input.split(split)));
        int[] ret = new int[out.size()];

        int j = 0;
        for (String i : out)
            ret[j++] = Integer.parseInt(i);

        return ret;
    }

    public static int resolveFrequency(String prontoHex) {
        try {
            String split = " ";
            if (prontoHex.contains(","))
                split = ", ";

            List<String> out = new ArrayList<>(Arrays.asList(prontoHex.split(split)));
            out.remove(0);
            // The second Pronto word times 0.241246 is the carrier period in microseconds, and
            // 1,000,000 divided by it gives hertz. Word 006D is 109, so 109 × 0.241246 = 26.2958
            // µs, and the result truncates to 38028 Hz.
            double frequency = Integer.parseInt(out.remove(0), 16) * 0.241246;
            return (int) (1000000 / frequency);
        } catch (Exception e) {
            e.printStackTrace();

            // 36 kHz, returned when there are fewer than two words or the second word isn't hex.
            return 36000;
        }

    }

    /**
     * Sizes are in pixels. The spinner is started before it is returned, so callers only need to
     * attach it to a view.
     */
    public static CircularProgressDrawable getLoadingSpinner(Context ctx) {
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(ctx);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();
        return circularProgressDrawable;
    }

    public static String generateShowRemoteWorkMessageSharedPrefName(String remoteName) {
        // For example, "Sharp" becomes "SHOW_REMOTE_WORK_MSG_Sharp".
        return SHARED_PREF_REMOTE_WORK_MSG_PREFIX + remoteName;
    }

    /**
     * The parameter is the bare remote name; the prefix is added here. The message shows by
     * default until editShowRemoteWorkMessage stores false.
     */
    public static Boolean getShowRemoteWorkMessage(SharedPreferences prefs, String sharedPrefName) {
        return prefs.getBoolean(generateShowRemoteWorkMessageSharedPrefName(sharedPrefName), true);
    }

    public static void editShowRemoteWorkMessage(SharedPreferences prefs, String sharedPrefName, boolean showDialog) {
        prefs.edit().putBoolean(generateShowRemoteWorkMessageSharedPrefName(sharedPrefName), showDialog).apply();
    }

    /**
     * keyCodeFromString accepts a symbolic name such as "KEYCODE_HOME" and returns KEYCODE_UNKNOWN
     * for names it does not recognise; null is handled here before that call.
     */
    public static int fetchKeyCode(String androidKeyCode) {
        if (androidKeyCode == null)
            return KeyEvent.KEYCODE_UNKNOWN;
        else
            return KeyEvent.keyCodeFromString(androidKeyCode);
    }

    public static Intent createExternalIntent(String targetUrl) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
        browserIntent.putExtra("deeplink", "&source_type=1");
        // Lets the VIEW intent also match apps that are in the stopped state. The "deeplink" extra
        // is a fixed string added to every intent.
        browserIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        return browserIntent;
    }

    public static boolean isValidIPAddress(String ipAddress) {
        // Each octet accepts one or two digits, three digits starting with 0 or 1, 200–249, or
        // 250–255; the split string literal joins into "(0|1)\d{2}".
        String zeroTo255 = "(\\d{1,2}|(0|1)\\" + "d{2}|2[0-4]\\d|25[0-5])";
        String regex = zeroTo255 + "\\." + zeroTo255 + "\\." + zeroTo255 + "\\." + zeroTo255;
        Pattern p = Pattern.compile(regex);

        if (ipAddress == null)
            return false;

        Matcher m = p.matcher(ipAddress);

        return m.matches();
    }

    /**
     * Returns a new instance on every call. Several brands share one implementation, and any type
     * not listed falls back to AndroidBasedSmartRemote. A null type throws NullPointerException at
     * the switch.
     */
    public static IRemoteControl getRemoteControl(RemoteType type) {
        IRemoteControl remoteControl;
        switch (type) {
            case AMAZON:
            case LG:
                remoteControl = new ConnectSDKRemote();
                break;
            case SAMSUNG:
                remoteControl = new SamsungRemote();
                break;
            case HISENSE:
                remoteControl = new MqttRemote();
                break;
            // The following 6 types use the Vestel protocol
            case FINLUX:
            case HAIER:
            case HITACHI:
            case TOSHIBA:
            case JVC:
            case VESTEL:
                remoteControl = new VestelRemote();
                break;
            case SONY:
                remoteControl = new SonyRemote();
                break;
            case SKY:
                remoteControl = new SkyQRemote();
                break;
            case IR:
                remoteControl = new InfraredRemote();
                break;
            case VIZIO:
                remoteControl = new VizioRemote();
                break;
            case TCL:
            case ROKU:
                remoteControl = new RokuRemote();
                break;
            case FIRETV:
                remoteControl = new FireTVRemote();
                break;
            case PANASONIC:
                remoteControl = new PanasonicRemote();
                break;
            case PHILIPS:
                remoteControl = new PhilipsRemote();
                break;
            case SHARP:
                remoteControl = new SharpRemote();
                break;
            default:
                remoteControl = new AndroidBasedSmartRemote();
                break;
        }
        return remoteControl;
    }

    public static String capitalize(final String line) {
        // Upper-cases the first character and lower-cases the rest, so "sAMSUNG" becomes
        // "Samsung". An empty string throws StringIndexOutOfBoundsException.
        return line.substring(0, 1).toUpperCase() + line.substring(1).toLowerCase();
    }

    public static String getXml(URL url) throws IOException {
        URLConnection urlConnection = url.openConnection();
        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        Scanner s = null;
        try {
            s = new Scanner(in);
            // "\A" matches only at the start of input, so the single token is the whole response
            // body. An empty body returns "". The bytes are decoded with the platform default
            // charset.
            s.useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } finally {
            in.close();
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * Skips the current xml tag. If the current event is a START_TAG, it moves the parser to it's eventual matching END_TAG,
     * ending other start tags in between.
     *
     * @param parser the XML parser
     * @throws XmlPullParserException if parsing resulted in an exception
     * @throws IOException
     * @see {@link XmlPullParser#nextTag()}
     */
    public static void skipXmlTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth starts at 1 for the current start tag. Nested start tags raise it and end tags
        // lower it, and other event types are ignored. The loop ends with the parser positioned on
        // the matching END_TAG.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }


    /**
     * Rebuilds a dotted IPv4 string from the URI host. A host with fewer than four dot-separated
     * parts, such as "tv.local", gives "-". Only the first four parts are read.
     */
    public static String getIpFromUri(Uri uri) {
        byte[] baddr = new byte[4];
        // Parse string address to byte array
        String[] c = uri.getHost().split("\\.");
        // Fail if missing parts
        if (c.length < 4) {
            return "-";
        }
        try {
            for (int x = 0; x < 4; x++) {
                String s = c[x];
                if (!"".equals(s) && TextUtils.isDigitsOnly(s)) {
                    baddr[x] = (byte) Integer.parseInt(s);
                }
            }
            return InetAddress.getByAddress(baddr).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return "-";
        }
    }

    /**
     * Returns the MAC address of the wlan0 interface.
     *
     * @return mac address, empty string if the interface has no hardware address,
     * or a random UUID if no wlan0 interface was found
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0, matched case-insensitively, is used. Any
                // exception during enumeration also ends in the random UUID below.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder macAddress = new StringBuilder();
                for (byte b : macBytes) {
                    // The mask makes the byte unsigned before hex conversion. toHexString does not
                    // pad, so byte 0x0A is written as "a", not "0a".
                    macAddress.append(Integer.toHexString(b & 0xFF) + ":");
                }

                // Removes the colon left after the last byte.
                if (macAddress.length() > 0) {
                    macAddress.deleteCharAt(macAddress.length() - 1);
                }
                return macAddress.toString();
            }
        } catch (Exception ex) {
        }
        return UUID.randomUUID().toString();
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder strBuilder = new StringBuilder();

        for (byte b : bytes) {
            // %02x on a Byte prints its unsigned two-digit lowercase form, so {0x0A, (byte) 0xFF}
            // becomes "0aff".
            strBuilder.append(String.format("%02x", b));
        }

        return strBuilder.toString();
    }

    /**
     * The first pass sums lengths and the second copies in order. Null arrays in rest are skipped
     * in both passes, but first must not be null.
     */
    public static byte[] concatAll(byte[] first, byte[]... rest) {
        int totalLength = first.length;
        for (byte[] array : rest) {
            if (array != null)
                totalLength += array.length;
        }
        byte[] result = new byte[totalLength];
        System.arraycopy(first, 0, result, 0, first.length);
        int offset = first.length;
        for (byte[] array : rest) {
            if (array != null) {
                System.arraycopy(array, 0, result, offset, array.length);
                offset += array.length;
            }
        }
        return result;
    }

    /**
     * Reads two hex characters per byte, high nibble first, so "0aff" gives {0x0A, (byte) 0xFF}.
     * An odd length makes the last charAt(i + 1) throw.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Writes the decoded hex bytes, then zero bytes. The count of zeros comes from the length of
     * strToEncrypt, not of hexStr.
     */
    public static byte[] addRightPadding(String hexStr, String strToEncrypt, int blockSize) {
        ByteArrayOutputStream ms = new ByteArrayOutputStream();
        try {
            ms.write(hexStringToByteArray(hexStr));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Always pads at least one byte. With a block of 16, a length of 5 gives 11 zeros and a
        // length of 16 gives a full 16.
        int remaining = blockSize - ((strToEncrypt.length()) % blockSize);
        for (int i=0; i<remaining; i++){
            ms.write(0);
        }
        return ms.toByteArray();
    }

    /**
     * Big-endian: each shift moves the wanted byte to the low 8 bits, and the cast keeps only
     * those. 0x01020304 gives {1, 2, 3, 4}, and -1 gives four 0xFF bytes.
     */
    public static byte[] int32ToByteArray(int value) {
        return new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value};
    }
}
