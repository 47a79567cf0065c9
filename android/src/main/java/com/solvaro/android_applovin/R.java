package com.solvaro.android_applovin;

public final class R {
    public static final class dimen {
        public static int banner_height = 2131165311;

        private dimen() {
        }
    }

    private R() {
    }
}
