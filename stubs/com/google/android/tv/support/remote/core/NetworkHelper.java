/*
 * Stand-in for the Android TV remote support library's NetworkHelper: answers connectivity
 * questions from the active NetworkInfo of Android's ConnectivityManager and from the default
 * BluetoothAdapter (under Robolectric: ShadowConnectivityManager.setActiveNetworkInfo and
 * ShadowBluetoothAdapter decide). Discovery needs a Wi-Fi or Ethernet connection.
 */
package com.google.android.tv.support.remote.core;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

@SuppressWarnings("deprecation")
public final class NetworkHelper {

    private NetworkHelper() {
    }

    public static boolean canDiscover(Context context) {
        return isConnectedToWifi(context) || isConnectedToEthernet(context);
    }

    /** True when the device has a Bluetooth adapter at all. */
    public static boolean isBluetoothPossible(Context context) {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /** True when the Bluetooth adapter exists and is switched on. */
    public static boolean isBluetoothAvailable(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    public static boolean isConnectedToNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedToWifi(Context context) {
        return isConnectedTo(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedToEthernet(Context context) {
        return isConnectedTo(context, ConnectivityManager.TYPE_ETHERNET);
    }

    private static boolean isConnectedTo(Context context, int type) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == type;
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
