package com.solvaro.android_firebase;

@SuppressWarnings({"unused", "ClassHasNoAccessibleMembers"})
public final class R
{
    private R()
    {
    }
}
