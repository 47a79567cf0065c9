package com.solvaro.android_adjust;

public final class R {
    private R()
    {
    }
}
