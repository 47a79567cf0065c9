/* Stand-in for Play Core's ReviewException: why a review request failed. */
package com.google.android.play.core.review;

public class ReviewException extends Exception {
    static final int PLAY_STORE_NOT_FOUND = -1;
    private final int errorCode;

    ReviewException(int errorCode) {
        super("Review request failed: " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
