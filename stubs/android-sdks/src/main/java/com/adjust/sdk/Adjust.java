/* Stand-in for the Adjust SDK: sessions (on resume) and events are sent while the device is online; what it would send is
   written to the log (tag "Adjust"). The first session sent gives the device its adid and an attribution. */
package com.adjust.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.UUID;

public final class Adjust {
    private static AdjustConfig config;
    private static String adid;

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        // Reset on every onCreate, so each start gets a new adid from its first sent session;
        // Adjust's SDK keeps a device's adid across launches.
        adid = null;
        Log.i("Adjust", "start " + config.appToken + " " + config.environment + " log " + config.logLevel + config.settings);
    }

    public static void onResume() {
        boolean sent = send("session");
        if (sent && adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
            tell(config.attributionChanged);
        }
        tell(sent ? config.sessionSucceeded : config.sessionFailed);
    }

    public static void onPause() {
        Log.i("Adjust", "session paused");
    }

    public static void trackEvent(AdjustEvent event) {
        tell(send("event " + event) ? config.eventSucceeded : config.eventFailed);
    }

    public static String getAdid() {
        return adid;
    }

    private static boolean send(String what) {
        NetworkInfo network = ((ConnectivityManager) config.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean online = network != null && network.isConnected();
        Log.i("Adjust", (online ? "sent " : "not sent, offline: ") + what);
        return online;
    }

    private static void tell(AdjustConfig.Listener listener) {
        if (listener != null)
            listener.onOutcome(new AdjustConfig.Outcome(adid));
    }
}
