/* Stand-in for Amazon Publisher Services' DTBAdNetworkInfo: names the mediating network. */
package com.amazon.device.ads;

public class DTBAdNetworkInfo {
    final DTBAdNetwork network;

    public DTBAdNetworkInfo(DTBAdNetwork network) {
        this.network = network;
    }
}
