package com.syvora.game;

public final class R {

  private R() {}

  public static final class drawable {

    private drawable() {}

    public static int splash_icon = 0x7f060033;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int icon = 0x7f0a0005;

    public static int icon_background = 0x7f0a0006;

    public static int icon_foreground = 0x7f0a0007;

    public static int icon_monochrome = 0x7f0a0008;
  }

  public static final class string {

    private string() {}

    public static int game_services_project_id = 0x7f0c0021;

    public static int godot_project_name_string = 0x7f0c0022;
  }

  public static final class style {

    private style() {}

    public static int GodotAppMainTheme = 0x7f0d0007;

    public static int GodotAppSplashTheme = 0x7f0d0008;
  }
}
