/* Part of the AppLovin MAX stand-in: the mediation request and the impression that each ad unit sends (written to the log, tag
   "AppLovin"). A request is filled when the device is online and fails otherwise; its listener runs on the main thread. */
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.impl.sdk.n_2;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.Map;
import java.util.function.Consumer;

final class Mediation {
    private Mediation() {
    }

    static void request(Context context, String adUnitId, MaxAdFormat format, Map<String, Object> extras, MaxAdListener listener, Consumer<MaxAd> filled) {
        // Fill depends only on connectivity; the real SDK asks its mediation servers and can also
        // fail while online, such as with no fill.
        boolean online = n_2.isOnline(context);
        Log.i("AppLovin", "request " + format.getLabel() + " " + adUnitId + " extras " + extras.keySet() + (online ? "" : " failed: offline"));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (online)
                filled.accept(new MaxAd(adUnitId, format));
            else
                listener.onAdLoadFailed(adUnitId, new MaxError("offline"));
        });
    }

    static void impression(MaxAd ad, MaxAdRevenueListener revenueListener) {
        Log.i("AppLovin", "impression " + ad.getFormat().getLabel() + " " + ad.getAdUnitId());
        if (revenueListener != null)
            revenueListener.onAdRevenuePaid(ad);
    }
}
