package com.solvaro.word.search.pro;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int splash = 0x7f080248;

    public static int splash_bg_color = 0x7f080249;

    public static int splash_drawable = 0x7f08024a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;

    public static int icon = 0x7f100001;

    public static int icon_background = 0x7f100002;

    public static int icon_foreground = 0x7f100003;
  }

  public static final class string {
    private string() {}

    public static int emb_app_id = 0x7f13009d;

    public static int emb_build_id = 0x7f13009e;

    public static int emb_build_type = 0x7f13009f;

    public static int emb_ndk_enabled = 0x7f1300a0;

    public static int gcm_defaultSenderId = 0x7f1300b3;

    public static int godot_project_name_string = 0x7f1300b4;

    public static int google_api_key = 0x7f1300b5;

    public static int google_app_id = 0x7f1300b6;

    public static int google_crash_reporting_api_key = 0x7f1300b7;

    public static int google_storage_bucket = 0x7f1300b8;

    public static int project_id = 0x7f130158;
  }

  public static final class style {
    private style() {}

    public static int GodotAppMainTheme = 0x7f140146;

    public static int GodotAppSplashTheme = 0x7f140147;
  }
}
