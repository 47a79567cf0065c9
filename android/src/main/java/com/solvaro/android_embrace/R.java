package com.solvaro.android_embrace;

@SuppressWarnings({"unused", "ClassHasNoAccessibleMembers"})
public final class R
{
    private R()
    {
    }
}
