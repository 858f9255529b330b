package net.drabevik.turravpn;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f020002;

    public static int ic_launcher_background = 0x7f020005;
  }

  public static final class drawable {
    private drawable() {}

    public static int cat_empty = 0x7f040000;

    public static int cat_expired = 0x7f040001;

    public static int cat_gift = 0x7f040002;

    public static int cat_no_internet = 0x7f040003;

    public static int cat_success = 0x7f040004;

    public static int cat_support = 0x7f040005;

    public static int cat_thumbs_up = 0x7f040006;

    public static int cat_unprotected = 0x7f040007;

    public static int cat_vpn_shield = 0x7f040008;

    public static int cat_welcome = 0x7f040009;

    public static int ic_launcher_foreground = 0x7f040010;

    public static int ic_stat_vpn = 0x7f040011;

    public static int logo_t = 0x7f040012;

    public static int mascot_cat_happy = 0x7f040013;

    public static int mascot_sheet = 0x7f040014;

    public static int turra_logo = 0x7f040022;

    public static int tv_banner = 0x7f040023;
  }

  public static final class font {
    private font() {}

    public static int nimbus_sans_bold = 0x7f050000;

    public static int nimbus_sans_regular = 0x7f050001;

    public static int nunito_bold = 0x7f050002;

    public static int nunito_extrabold = 0x7f050003;

    public static int nunito_regular = 0x7f050004;

    public static int nunito_semibold = 0x7f050005;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_TurraVPN = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0d0000;

    public static int file_paths = 0x7f0d0001;

    public static int network_security_config = 0x7f0d0002;
  }
}
