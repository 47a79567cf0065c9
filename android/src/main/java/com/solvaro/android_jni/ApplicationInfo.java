package com.solvaro.android_jni;

import android.app.Activity;
import android.content.Context;

// -- Class to share information between the plugins
public class ApplicationInfo
{
    /**
     * Set in AndroidJNI.onMainCreate. Null until then.
     */
    public static Activity activity;
    public static Context applicationContext;
}
