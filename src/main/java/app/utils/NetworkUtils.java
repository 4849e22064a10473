/*
 * Answers connectivity questions from ConnectivityManager's active network. The availability and
 * connection checks use the application context from App.getContext(), while the Wi-Fi check uses
 * the caller's context. Every check returns false when there is no active network.
 */
package app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import mf.xs.xsgm.App;

public class NetworkUtils {

    public static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * 网络是否可用
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // A network can be available without being connected yet, so this and isNetworkConnected
        // can disagree.
        return info != null && info.isAvailable();

    }

    /**
     * 网络是否已连接
     */
    public static boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 判断WIFI网络是否可用
     */
    public static boolean isWifiConnected(
            Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when the manager exists, an active network exists and its type is TYPE_WIFI;
        // whether that network is connected is not checked.
        return connectivityManager != null
                && connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo()
                .getType() == ConnectivityManager.TYPE_WIFI;
    }

}
