/*
 * Answers connectivity questions from the system's active network. activeInfo returns null when
 * there is no ConnectivityManager or no active network, and every public method treats null as no
 * network. getNetworkType maps the active network to a small code: 0 when it is not connected, 1
 * for Wi-Fi, and otherwise a generation taken from its subtype.
 */
package com.obvifen.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeInfo(context);
        // Available only means a connection is possible; use isNetworkConnected to know that data
        // can flow.
        return info != null && info.isAvailable();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * @return 0 none, 1 Wi-Fi, 2/3/4 mobile 2G/3G/4G
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeInfo(context);
        // An active network that is not yet connected also counts as 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        // Every non-Wi-Fi type lands here and is graded by its subtype alone.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            // Any subtype not listed, including an unknown or newer one, counts as 3.
            default:
                return 3;
        }
    }
}
