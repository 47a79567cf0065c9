/*
 * Godot plugin named "AndroidJNI" that loads the native library when the class loads. When Godot
 * creates the main view, it stores the activity and its application context in ApplicationInfo for
 * the other plugins. It also gives Godot the string returned by the native get_jni_env_pointer.
 */
package com.solvaro.android_jni;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public class AndroidJNI extends GodotPlugin
{

    static
    {
        System.loadLibrary("rust_project");
    }

    // Godot part
    public AndroidJNI(Godot godot)
    {
        super(godot);
    }

    @Override
    public String getPluginName()
    {
        return "AndroidJNI";
    }

    @Override
    public View onMainCreate(Activity activity)
    {
        Log.v("ISCOOL_JNI", "onMainCreate called");
        // Set the activity.
        ApplicationInfo.activity = activity;
        ApplicationInfo.applicationContext = activity.getApplicationContext();
        // Returning null means the plugin adds no view of its own.
        return null;
    }

    @UsedByGodot
    public String getJNIPointerString()
    {
        return get_jni_env_pointer();
    }

    private static native String get_jni_env_pointer();
}
