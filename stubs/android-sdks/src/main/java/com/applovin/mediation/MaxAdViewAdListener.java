/* Stand-in for AppLovin MAX's MaxAdViewAdListener: a banner's listener, also told when the banner expands or collapses. */
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
