package com.github.norvetec.pocketai;

public final class R {
  private R() {}

  public static final class color {
    // aapt resource value: 0x7f060036
    public static int colorPrimary = 0x7f060036;

    // aapt resource value: 0x7f060077
    public static int iconBackground = 0x7f060077;

    // aapt resource value: 0x7f0603c2
    public static int splashscreen_background = 0x7f0603c2;

    private color() {}
  }

  public static final class drawable {
    // aapt resource value: 0x7f0800af
    public static int ic_launcher_background = 0x7f0800af;

    // aapt resource value: 0x7f08010a
    public static int rn_edit_text_material = 0x7f08010a;

    // aapt resource value: 0x7f08010c
    public static int splashscreen_logo = 0x7f08010c;

    private drawable() {}
  }

  public static final class integer {
    // aapt resource value: 0x7f0a0047
    public static int react_native_dev_server_port = 0x7f0a0047;

    private integer() {}
  }

  public static final class mipmap {
    // aapt resource value: 0x7f0f0000
    public static int ic_launcher = 0x7f0f0000;

    // aapt resource value: 0x7f0f0001
    public static int ic_launcher_foreground = 0x7f0f0001;

    // aapt resource value: 0x7f0f0002
    public static int ic_launcher_round = 0x7f0f0002;

    private mipmap() {}
  }

  public static final class string {
    // aapt resource value: 0x7f12001d
    public static int app_name = 0x7f12001d;

    // aapt resource value: 0x7f12006d
    public static int expo_splash_screen_resize_mode = 0x7f12006d;

    // aapt resource value: 0x7f12006e
    public static int expo_system_ui_user_interface_style = 0x7f12006e;

    // aapt resource value: 0x7f120104
    public static int react_native_dev_server_ip = 0x7f120104;

    private string() {}
  }

  public static final class style {
    // aapt resource value: 0x7f13000d
    public static int AppTheme = 0x7f13000d;

    // aapt resource value: 0x7f130266
    public static int Theme_App_SplashScreen = 0x7f130266;

    private style() {}
  }
}
