/* Stand-in for Amazon Publisher Services' MRAIDPolicy: which rich-media ad policy applies. */
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
