/* Stand-in for Amazon Publisher Services' DTBAdNetwork: the mediation network that asks for bids. */
package com.amazon.device.ads;

public enum DTBAdNetwork {
    MAX
}
