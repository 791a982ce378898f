package tv.maxplayer.android;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int com_google_firebase_crashlytics_build_ids_arch = 0x7f030000;

    public static int com_google_firebase_crashlytics_build_ids_build_id = 0x7f030001;

    public static int com_google_firebase_crashlytics_build_ids_lib = 0x7f030002;
  }

  public static final class color {
    private color() {}

    public static int accent_color = 0x7f060019;

    public static int background_color = 0x7f06001e;

    public static int cdv_app_background = 0x7f060030;

    public static int cdv_splashscreen_background = 0x7f060031;

    public static int foreground_color = 0x7f060071;

    public static int mk_color = 0x7f0602ae;
  }

  public static final class dimen {
    private dimen() {}

    public static int button_height = 0x7f070052;

    public static int button_width = 0x7f070053;

    public static int padding = 0x7f070324;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner = 0x7f08007d;

    public static int fastforward = 0x7f0800ef;

    public static int ic_cdv_splashscreen = 0x7f0800f3;

    public static int ic_pause_white_24dp = 0x7f0800fe;

    public static int ic_play_arrow_white_24dp = 0x7f0800ff;

    public static int next = 0x7f08013d;

    public static int pause = 0x7f08014a;

    public static int play = 0x7f08014b;

    public static int previous = 0x7f08014c;

    public static int rewind = 0x7f08014d;
  }

  public static final class id {
    private id() {}

    public static int clock = 0x7f0a006c;

    public static int exo_buffering = 0x7f0a00a8;

    public static int exo_buttons = 0x7f0a00a9;

    public static int exo_epg = 0x7f0a00b1;

    public static int exo_image = 0x7f0a00b9;

    public static int exo_subtitle = 0x7f0a00d1;

    public static int exo_timebar = 0x7f0a00d5;

    public static int exo_title = 0x7f0a00d6;

    public static int mediaPlayerControls = 0x7f0a012d;

    public static int mediaPlayerView = 0x7f0a012e;

    public static int player = 0x7f0a0172;

    public static int player_dialog = 0x7f0a0173;

    public static int player_view = 0x7f0a0175;

    public static int spinnerVideoDetails = 0x7f0a01bb;

    public static int videoCurrentLoc = 0x7f0a020c;

    public static int videoDuration = 0x7f0a020d;

    public static int videoLayout = 0x7f0a020e;

    public static int videoSeekBar = 0x7f0a020f;

    public static int vlc_start_stop = 0x7f0a0218;
  }

  public static final class layout {
    private layout() {}

    public static int exo_playback_control_view = 0x7f0d002d;

    public static int exo_player = 0x7f0d002e;

    public static int exo_rounded_corners = 0x7f0d0031;

    public static int exo_simple_player_view = 0x7f0d0032;

    public static int vlc_player = 0x7f0d0085;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_banner_new = 0x7f0f0000;

    public static int ic_launcher = 0x7f0f0001;
  }

  public static final class string {
    private string() {}

    public static int activity_name = 0x7f12001b;

    public static int app_name = 0x7f12001d;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f12002b;

    public static int com_google_firebase_crashlytics_version_control_info = 0x7f12002c;

    public static int gcm_defaultSenderId = 0x7f120079;

    public static int google_api_key = 0x7f12007a;

    public static int google_app_id = 0x7f12007b;

    public static int google_crash_reporting_api_key = 0x7f12007c;

    public static int google_storage_bucket = 0x7f12007d;

    public static int launcher_name = 0x7f120081;

    public static int project_id = 0x7f1200ea;
  }

  public static final class style {
    private style() {}

    public static int Exo = 0x7f130123;

    public static int Exo_FastForward = 0x7f130124;

    public static int Exo_Next = 0x7f130125;

    public static int Exo_Pause = 0x7f130126;

    public static int Exo_Play = 0x7f130127;

    public static int Exo_Previous = 0x7f130128;

    public static int Exo_Rewind = 0x7f130129;

    public static int Theme_App_SplashScreen = 0x7f130235;

    public static int Theme_MaxPlayer = 0x7f13029c;
  }

  public static final class xml {
    private xml() {}

    public static int cdv_core_file_provider_paths = 0x7f150000;

    public static int config = 0x7f150001;
  }
}
