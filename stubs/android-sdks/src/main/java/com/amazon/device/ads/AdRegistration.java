/* Stand-in for Amazon Publisher Services' AdRegistration: the app's registration, which bid requests need, and what they carry. */
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public final class AdRegistration {
    static Context context;
    private static String appKey;
    private static DTBAdNetworkInfo networkInfo;
    private static String[] mraidVersions;
    private static MRAIDPolicy mraidPolicy;

    private AdRegistration() {
    }

    public static AdRegistration getInstance(String key, Context appContext) {
        appKey = key;
        context = appContext.getApplicationContext();
        Log.i("APS", "registered " + key);
        return new AdRegistration();
    }

    public static boolean isInitialized() {
        return appKey != null;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        networkInfo = info;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    /** What a bid request carries besides its sizes. */
    static String settings() {
        return " network " + (networkInfo == null ? null : networkInfo.network) + " mraid " + Arrays.toString(mraidVersions) + " policy " + mraidPolicy;
    }
}
