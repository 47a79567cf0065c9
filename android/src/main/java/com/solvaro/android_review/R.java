package com.solvaro.android_review;

public final class R {
  private R() {}
}
