package com.solvaro.hello_godot_plugin;

public final class R {
  private R() {}
}
