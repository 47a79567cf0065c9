/* Stand-in for AppLovin's AppLovinCmpService: shows the consent form (written to the log, tag "AppLovin") when the device is
   online, and tells the listener on the main thread, with an error when it could not. */
package com.applovin.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.impl.sdk.n_2;

public final class AppLovinCmpService {
    public static final class AppLovinCmpError {
        private final String message;

        AppLovinCmpError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    private final Context context;

    AppLovinCmpService(Context context) {
        this.context = context;
    }

    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        // Only logs, reporting success while online; the real SDK shows a consent form and reports
        // once the user answers.
        boolean online = n_2.isOnline(context);
        if (online)
            Log.i("AppLovin", "consent form shown over " + activity.getLocalClassName());
        new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(online ? null : new AppLovinCmpError("offline")));
    }
}
