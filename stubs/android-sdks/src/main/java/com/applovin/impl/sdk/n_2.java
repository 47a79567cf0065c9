/* Stand-in for AppLovin's internal com.applovin.impl.sdk.n_2: the SDK's core, holding the application context the SDK was given
   and telling whether the device is online, which decides whether a request is answered. */
package com.applovin.impl.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class n_2 {
    private static Context applicationContext;

    private n_2() {
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static boolean isOnline(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
