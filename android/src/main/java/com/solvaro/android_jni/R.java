package com.solvaro.android_jni;

@SuppressWarnings({"unused", "ClassHasNoAccessibleMembers"})
public final class R
{
    private R()
    {
    }
}
