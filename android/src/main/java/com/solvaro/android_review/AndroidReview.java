/*
 * Asks Google Play for an in-app review and then reports back to native code. tryToReview requests
 * review info and, if that succeeds, launches the review flow. Each outcome passes
 * reviewFinishedCallback to callNativeCallback: the flow completing, the request failing, or an
 * exception thrown while starting.
 */
package com.solvaro.android_review;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.solvaro.android_jni.AndroidJNIPluginBase;
import com.solvaro.android_jni.ApplicationInfo;

import java.util.Objects;

public class AndroidReview extends AndroidJNIPluginBase
{
	public AndroidReview(long nativeObjectPointer, boolean debugMode)
	{
		super(nativeObjectPointer, debugMode);
		logIfDebug("ISCOOL_REVIEW", "AndroidReview constructor called");
	}
	
	public void tryToReview()
	{
		try
		{
			logIfDebug("ISCOOL_REVIEW", "tryToReview called");

			ReviewManager manager = ReviewManagerFactory.create(ApplicationInfo.applicationContext);
			// The request is asynchronous, so the result is handled in the completion listener
			// below.
			Task<ReviewInfo> request = manager.requestReviewFlow();
			request.addOnCompleteListener(task -> {
				if (task.isSuccessful())
				{
					// We got the ReviewInfo object
					ReviewInfo reviewInfo = task.getResult();

					logIfDebug("ISCOOL_REVIEW", "Request successful");

					// The review flow needs the current activity. Its completion does not say
					// whether the user actually left a review, so completion is treated as the end
					// either way.
					Task<Void> flow = manager.launchReviewFlow(ApplicationInfo.activity, reviewInfo);
					flow.addOnCompleteListener(flowTask -> {
						// The flow has finished. No matter the result, we continue our app flow.
						logIfDebug("ISCOOL_REVIEW", "Flow completed");

						callNativeCallback(AndroidReview::reviewFinishedCallback);
					});
				}
				else
				{
					// There was some problem, continue regardless of the result.
					Exception error = Objects.requireNonNull(task.getException());
					// A ReviewException is logged by its error code, and any other exception
					// through its string form.
					logIfDebug("ISCOOL_REVIEW", String.format("Error requesting review : %s", error instanceof ReviewException ? ((ReviewException) error).getErrorCode() : error));

					callNativeCallback(AndroidReview::reviewFinishedCallback);
				}
			});
		}
		catch (Exception exception)
		{
			// This uses Log.e directly, unlike the other messages, which go through logIfDebug.
			Log.e("ISCOOL_REVIEW", "Error while trying to review: " + exception.getMessage());

			callNativeCallback(AndroidReview::reviewFinishedCallback);
		}
	}

	/**
	 * Implemented natively; it receives the native object pointer that was given to the
	 * constructor.
	 */
	private static native void reviewFinishedCallback(long nativeObjectPointer);
}
