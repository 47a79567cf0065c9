/* Stand-in for AppLovin MAX's MaxAdView: a banner view (LEADER on tablets, BANNER on phones). A filled load counts as its
   impression. */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.TreeMap;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final TreeMap<String, Object> extras = new TreeMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
        format = AppLovinSdkUtils.isTablet(activity) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        extras.put(key, value);
    }

    /**
     * Loads once and never refreshes, whereas MAX's MaxAdView refreshes a loaded banner on its own
     * until auto-refresh is stopped.
     */
    public void loadAd() {
        Mediation.request(getContext(), adUnitId, format, extras, listener, ad -> {
            listener.onAdLoaded(ad);
            Mediation.impression(ad, revenueListener);
        });
    }
}
