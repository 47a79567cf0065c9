/* Stand-in for Amazon Publisher Services' DTBAdResponse: the bid that answered a request. */
package com.amazon.device.ads;

public class DTBAdResponse {
    DTBAdResponse() {
    }
}
