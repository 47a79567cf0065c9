/* Stand-in for Play Core's ReviewInfo: the grant to launch one review flow for an app. */
package com.google.android.play.core.review;

public final class ReviewInfo {
    final String packageName;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }
}
