/*
 * Reports each paid MAX impression to Firebase Analytics as two events. The first, ad_impression,
 * carries the platform, source network, format label, ad unit, revenue value and currency. The
 * second, applovin_revenue, adds a mapped format name, the creative ID, precision, network
 * placement and an optional placement. The banner, interstitial and rewarded wrappers all take an
 * instance of this class as their revenue listener.
 */
package com.solvaro.android_applovin;

import android.content.Context;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvaro.android_jni.ApplicationInfo;

public class IsCoolMaxAdRevenueListener implements MaxAdRevenueListener {

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
        double revenue = ad.getRevenue();
        Context context = ApplicationInfo.applicationContext;

        // Log Firebase AnalyticsEvent for ad impression revenue
        final String networkName = ad.getNetworkName();
        final String adUnitId = ad.getAdUnitId();
        final MaxAdFormat format = ad.getFormat();

        String precision = ad.getRevenuePrecision();

        FirebaseAnalytics  analytics = FirebaseAnalytics.getInstance(context);

        Bundle impressionBundle = new Bundle();
        impressionBundle.putString("ad_platform", "appLovin");
        impressionBundle.putString("ad_source", networkName);
        impressionBundle.putString("ad_format", format.getLabel());
        impressionBundle.putString("ad_unit_name", adUnitId);
        // Revenue goes in as-is under value, and the currency is fixed to USD; the code does no
        // conversion.
        impressionBundle.putDouble("value", revenue);
        impressionBundle.putString("currency", "USD");
        analytics.logEvent("ad_impression", impressionBundle);

        Bundle paidBundle = new Bundle();
        paidBundle.putString("ad_unit", adUnitId);

        // Only BANNER, INTERSTITIAL and REWARDED are mapped to names; any other format, such as
        // the LEADER format used for tablet banners, is reported as unknown.
        String adFormat = "unknown";
        if (format == MaxAdFormat.BANNER) {
            adFormat = "banner";
        } else if (format == MaxAdFormat.INTERSTITIAL) {
            adFormat = "interstitial";
        } else if (format == MaxAdFormat.REWARDED) {
            adFormat = "rewarded";
        }
        paidBundle.putString("ad_format", adFormat);

        paidBundle.putString("ad_identifier", ad.getCreativeId());

        paidBundle.putDouble("revenue", revenue);
        paidBundle.putString("precision", precision);
        paidBundle.putString("ad_network", networkName);
        paidBundle.putString("network_placement", ad.getNetworkPlacement());

        final String placement = ad.getPlacement();
        // When MAX reports no placement, the key is left out of the bundle rather than stored as
        // null.
        if (placement != null) {
            paidBundle.putString("placement", placement);
        }

        paidBundle.putString("currency", "USD");
        FirebaseAnalytics.getInstance(context).logEvent("applovin_revenue", paidBundle);
    }
}
