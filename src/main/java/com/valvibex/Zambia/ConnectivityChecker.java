/*
 * Reports whether the system's active network is connected.
 */
package com.valvibex.Zambia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from Android's ConnectivityManager whether the device has a connected network. No
 * address is probed.
 */
public class ConnectivityChecker
{
    public static boolean isConnected(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the system service, or with no active network, the answer is false; a test
        // clears the active network to make queueDownload refuse.
        if (connectivityManager == null)
            return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return ((networkInfo != null)&&(networkInfo.isConnected()));
    }
}
