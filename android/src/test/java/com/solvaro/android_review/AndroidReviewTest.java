package com.solvaro.android_review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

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
        new AndroidReview(POINTER, true).tryToReview();
        idle();
        assertTrue(logs("ISCOOL_REVIEW").contains("Error requesting review : -1"));
        ApplicationInfo.applicationContext = null; // as before AndroidJNI.onMainCreate
        new AndroidReview(POINTER + 1, false).tryToReview();
        idle();
        assertEquals(List.of("reviewFinishedCallback " + POINTER, "reviewFinishedCallback " + (POINTER + 1)), nativeCalls());
        assertEquals(1, errors("ISCOOL_REVIEW").size()); // the failed setup
        assertEquals(List.of(), logs("PlayReview"));
    }

    @Test
    public void releasedPluginGetsNoCallback() {
        installPlayStore();
        AndroidReview review = new AndroidReview(POINTER, false);
        review.tryToReview();
        review.release();
        idle();
        assertEquals(List.of(), nativeCalls());
    }
}
