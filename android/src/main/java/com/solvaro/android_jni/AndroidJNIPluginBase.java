/*
 * Base for plugins that hold a native sender pointer and pass it to callbacks. release and
 * callNativeCallback lock on the same object. After release, callbacks are dropped, and a callback
 * already running finishes before release returns.
 */
package com.solvaro.android_jni;

import android.util.Log;

public abstract class AndroidJNIPluginBase
{
    /**
     * Never reset, so once released the object stays released.
     */
    private boolean is_destroyed = false;
    private final long main_channel_sender_pointer;
    private final boolean debugMode;

    static {
        System.loadLibrary("rust_project");
    }

    public AndroidJNIPluginBase(long _main_channel_sender_pointer, boolean _debugMode)
    {
        this.main_channel_sender_pointer = _main_channel_sender_pointer;
        this.debugMode = _debugMode;
    }

    public void release()
    {
        synchronized (this)
        {
            this.is_destroyed = true;
        }
    }

    public void callNativeCallback(AndroidJNICallback callback)
    {
        synchronized (this)
        {
            if (is_destroyed)
                return;
            // The callback runs while holding the lock, so a concurrent release waits until it
            // returns.
            callback.apply(main_channel_sender_pointer);
        }
    }

    public void logIfDebug(String tag, String message)
    {
        if (this.debugMode)
            Log.v(tag, message);
    }
}
