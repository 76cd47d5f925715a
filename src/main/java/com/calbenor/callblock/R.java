package com.calbenor.callblock;

/**
 * Unique IDs of the application's resources.
 */
public final class R {
  private R() {}

  /**
   * The color resources with unique IDs.
   */
  public static final class color {
    private color() {}

    public static int launcher_background = 0x7f020004;
  }

  /**
   * The drawable resources with unique IDs.
   */
  public static final class drawable {
    private drawable() {}

    public static int ic_screening = 0x7f040006;

    public static int logo = 0x7f040007;

    public static int logo_monocromo = 0x7f040008;
  }

  /**
   * The font resources with unique IDs.
   */
  public static final class font {
    private font() {}

    public static int roboto_flex = 0x7f050000;
  }

  /**
   * The mipmap resources with unique IDs.
   */
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
  }

  /**
   * The raw resources with unique IDs.
   */
  public static final class raw {
    private raw() {}

    public static int privacy_notice = 0x7f0a0000;

    public static int roboto_flex_license = 0x7f0a0001;
  }

  /**
   * The string resources with unique IDs.
   */
  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0003;
  }

  /**
   * The style resources with unique IDs.
   */
  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0c0000;
  }

  /**
   * The xml resources with unique IDs.
   */
  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0e0000;

    public static int share_paths = 0x7f0e0001;
  }
}
