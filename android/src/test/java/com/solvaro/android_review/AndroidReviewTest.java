/*
 * Tests that AndroidReview.tryToReview ends in exactly one reviewFinishedCallback for the pointer
 * it was created with. That holds whether the review flow runs, the request fails, or setup
 * throws, and release stops the callback. installPlayStore registers the store package with the
 * shadow package manager. The test that skips it expects the request to fail with -1. Callbacks
 * arrive only after idle runs the main thread.
 */
package com.solvaro.android_review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solvaro.GameCase;
import com.solvaro.android_jni.ApplicationInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class AndroidReviewTest extends GameCase {
    @Before
    public void start() {
        startGame();
    }

    private static void installPlayStore() {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playStore);
    }

    @Test
    public void reviewFlowEndsInOneNativeCallback() {
        installPlayStore();
        new AndroidReview(POINTER, true).tryToReview();
        idle();
        assertEquals(List.of("Review flow for com.solvaro.word.search.pro over GodotApp"), logs("PlayReview"));
        assertEquals(List.of("reviewFinishedCallback " + POINTER), nativeCalls());
    }

    @Test
    public void failedRequestOrSetupStillEndsInOneNativeCallback() {
        // The store package is not installed here, so the request fails and logs -1, yet the
        // callback is still expected.
        new AndroidReview(POINTER, true).tryToReview();
        idle();
        assertTrue(logs("ISCOOL_REVIEW").contains("Error requesting review : -1"));
        // The wrapper returns itself as the application context, so the plugin reaches the
        // throwing getPackageManager, and that exception's text is expected in the logged error.
        ApplicationInfo.applicationContext = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public PackageManager getPackageManager() {
                throw new IllegalStateException("Package manager has died");
            }
        };
        // POINTER + 1 and POINTER + 2 give each plugin its own pointer, so the three callbacks can
        // be told apart in order.
        new AndroidReview(POINTER + 1, true).tryToReview();
        idle();
        assertTrue(logs("ISCOOL_REVIEW").contains("Error requesting review : java.lang.IllegalStateException: Package manager has died"));
        ApplicationInfo.applicationContext = null; // as before AndroidJNI.onMainCreate
        new AndroidReview(POINTER + 2, false).tryToReview();
        idle();
        assertEquals(List.of("reviewFinishedCallback " + POINTER, "reviewFinishedCallback " + (POINTER + 1), "reviewFinishedCallback " + (POINTER + 2)), nativeCalls());
        assertEquals(1, errors("ISCOOL_REVIEW").size()); // the failed setup
        assertEquals(List.of(), logs("PlayReview"));
    }

    @Test
    public void releasedPluginGetsNoCallback() {
        installPlayStore();
        AndroidReview review = new AndroidReview(POINTER, false);
        review.tryToReview();
        // Release comes before idle runs the posted work, so no callback is delivered.
        review.release();
        idle();
        assertEquals(List.of(), nativeCalls());
    }
}
