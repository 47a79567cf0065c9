/* Stand-in for Play Core's ReviewManager: the in-app review flow. A request succeeds only where the Play Store
   (com.android.vending) is installed, and fails with what the package manager raised where that lookup fails;
   the flow it launches is written to the log (tag "PlayReview"). */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class ReviewManager {
    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return new Task<>(new ReviewInfo(context.getPackageName()), null);
        } catch (PackageManager.NameNotFoundException e) {
            return new Task<>(null, new ReviewException(ReviewException.PLAY_STORE_NOT_FOUND));
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        // Only logs and always succeeds; the real flow may show the review dialog, and it also
        // reports success either way.
        Log.i("PlayReview", "Review flow for " + reviewInfo.packageName + " over " + activity.getLocalClassName());
        return new Task<>(null, null);
    }
}
