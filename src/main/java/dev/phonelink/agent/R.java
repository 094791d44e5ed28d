package dev.phonelink.agent;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_phonelink = 0x7f010000;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f020000;
  }
}
