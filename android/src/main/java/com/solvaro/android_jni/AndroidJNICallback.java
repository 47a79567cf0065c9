/*
 * Callback that receives the sender pointer stored by AndroidJNIPluginBase.
 */
package com.solvaro.android_jni;

public interface AndroidJNICallback
{
    void apply(long mainChannelSenderPointer);
}
