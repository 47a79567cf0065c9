/* Stand-in for AppLovin MAX's MaxInterstitialAd: a full-screen ad unit. A filled load makes it ready; a show plays the ready ad
   through on the main thread (displayed, paid, hidden: no one watches it here, so it closes at once). */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.TreeMap;

public class MaxInterstitialAd {
    private final String adUnitId;
    private final Activity activity;
    private final MaxAdFormat format;
    private final TreeMap<String, Object> extras = new TreeMap<>();
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ad;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this(adUnitId, activity, MaxAdFormat.INTERSTITIAL);
    }

    MaxInterstitialAd(String adUnitId, Activity activity, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.format = format;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        extras.put(key, value);
    }

    public void loadAd() {
        ad = null;
        Mediation.request(activity, adUnitId, format, extras, listener, filled -> {
            ad = filled;
            listener.onAdLoaded(filled);
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    public void showAd() {
        MaxAd shown = ad;
        ad = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shown == null) {
                listener.onAdDisplayFailed(null, new MaxError("no ad ready"));
                return;
            }
            listener.onAdDisplayed(shown);
            Mediation.impression(shown, revenueListener);
            play(shown);
            listener.onAdHidden(shown);
        });
    }

    /** What happens between display and close; nothing for an interstitial. */
    void play(MaxAd shown) {
    }
}
