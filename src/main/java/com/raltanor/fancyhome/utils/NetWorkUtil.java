/*
 * Inspects the active network from ConnectivityManager. netWorkConnection reports whether any
 * network is available, and isWifi whether it is available and also of Wi-Fi type.
 */
package com.raltanor.fancyhome.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil
{
    public static boolean netWorkConnection(Context context)
    {
        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = con.getActiveNetworkInfo();
        // No active network at all counts as disconnected.
        if (networkinfo == null || !networkinfo.isAvailable())
        {
            return false;
        }
        return true;
    }

    public static boolean isWifi(Context context)
    {
        boolean wifi = false;
        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = con.getActiveNetworkInfo();
        // Both conditions must hold; a null or unavailable network leaves the result false.
        if (networkinfo != null && networkinfo.isAvailable())
            if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
                wifi = true;
            }
        return wifi;
    }
}
