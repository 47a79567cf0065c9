/* Stand-in for AppLovin MAX's MaxAd: a filled ad. No auction runs here, so it comes from AppLovin's own network and its revenue
   is not known (0, precision "undefined"). */
package com.applovin.mediation;

import java.util.UUID;

public final class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final String creativeId = UUID.randomUUID().toString();

    public MaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public double getRevenue() {
        return 0;
    }

    public String getRevenuePrecision() {
        return "undefined";
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getCreativeId() {
        return creativeId;
    }

    /**
     * Gives the ad unit id in this stub; MAX's MaxAd gives the placement id used by the network
     * that served the ad.
     */
    public String getNetworkPlacement() {
        return adUnitId;
    }

    /** The placement given to showAd; the stand-in's showAd takes none. */
    public String getPlacement() {
        return null;
    }
}
