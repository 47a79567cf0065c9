/* Stand-in for Amazon Publisher Services' DTBAdSize: the size and slot a bid is asked for; DTBVideo for a video slot. */
package com.amazon.device.ads;

public class DTBAdSize {
    public static class DTBVideo extends DTBAdSize {
        public DTBVideo(int width, int height, String slotUUID) {
            super(width, height, "video " + slotUUID);
        }
    }

    private final String description;

    public DTBAdSize(int width, int height, String slotUUID) {
        description = width + "x" + height + " " + slotUUID;
    }

    @Override
    public String toString() {
        return description;
    }
}
