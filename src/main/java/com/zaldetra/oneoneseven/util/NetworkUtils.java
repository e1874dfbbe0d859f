/*
 * Answers two connectivity questions from ConnectivityManager: whether any network is connected,
 * and whether the active network is Wi-Fi.
 */
package com.zaldetra.oneoneseven.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        // A null context or a missing service yields false instead of an exception.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        NetworkInfo[] networkInfo = manager.getAllNetworkInfo();
        if (networkInfo != null) {
            for (int i = 0; i < networkInfo.length; i++) {
                // Scans every network, not only the active one. Only the CONNECTED state counts,
                // so a network that is still CONNECTING reads as offline.
                if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断网络类型:是否wifi
     */
    public static boolean isWifiConnect(Context context) {
        // Unlike isNetworkAvailable, this method needs a non-null context.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // Gives false when there is no active network, and also when the active network is mobile
        // data.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
