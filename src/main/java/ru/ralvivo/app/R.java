package ru.ralvivo.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_brand = 2131165291;
    public static int ic_notification = 2131165301;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131755016;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131886080;
    private xml() {}
  }
}
