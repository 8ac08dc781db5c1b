package uz.nvermatch.app;

public final class R {

  private R() {}

  public static final class mipmap {

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class xml {

    public static int network_security_config = 0x7f100001;

    public static int file_paths = 0x7f100000;

    private xml() {}
  }

  public static final class style {

    public static int Theme_Nver_Starting = 0x7f0e0117;

    public static int Theme_Nver = 0x7f0e0116;

    private style() {}
  }

  public static final class string {

    public static int act_next = 0x7f0d001c;
    public static int app_name = 0x7f0d0021;
    public static int dl_saved = 0x7f0d002a;
    public static int music_playing = 0x7f0d002e;
    public static int nver_url = 0x7f0d0030;
    public static int exit_again = 0x7f0d002c;
    public static int pick_file = 0x7f0d0031;
    public static int act_play = 0x7f0d001e;
    public static int no_app = 0x7f0d002f;
    public static int act_prev = 0x7f0d001f;
    public static int music_channel = 0x7f0d002d;
    public static int dl_fail = 0x7f0d0029;
    public static int act_pause = 0x7f0d001d;
    public static int act_close = 0x7f0d001b;
    public static int dl_start = 0x7f0d002b;

    private string() {}
  }

  public static final class color {

    public static int oltin = 0x7f050044;
    public static int pushti = 0x7f05004e;
    public static int paxta = 0x7f050045;
    public static int tun = 0x7f05005d;

    private color() {}
  }

  public static final class drawable {

    public static int ic_bg = 0x7f070059;
    public static int ic_fg = 0x7f070060;
    public static int ic_splash = 0x7f070061;

    private drawable() {}
  }
}
