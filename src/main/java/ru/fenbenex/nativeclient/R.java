package ru.fenbenex.nativeclient;

/**
 * Resource identifiers for the application's packaged resources.
 */
public final class R {
  public static final class drawable {
    public static int ic_launcher_background = 2131230917;
    public static int eli_logo_dark = 2131230826;
    public static int eli_logo_light = 2131230827;
    private drawable() {}
  }

  public static final class layout {
    public static int eli_video_player = 2131558429;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623938;
    public static int ic_launcher_foreground = 2131623937;
    private mipmap() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2132017152;
    public static int file_paths = 2132017153;
    private xml() {}
  }

  public static final class string {
    public static int project_id = 2131820721;
    public static int google_api_key = 2131820657;
    public static int google_app_id = 2131820658;
    public static int gcm_defaultSenderId = 2131820656;
    public static int google_storage_bucket = 2131820659;
    public static int admin_run = 2131820722;
    public static int contacts = 2131820724;
    public static int migration_cleanup_confirm = 2131820725;
    public static int migration_cleanup_dismiss = 2131820726;
    public static int migration_cleanup_text = 2131820727;
    public static int migration_cleanup_title = 2131820728;
    public static int migration_intro_dismiss = 2131820729;
    public static int migration_intro_text = 2131820730;
    public static int migration_intro_title = 2131820731;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131886085;
    private style() {}
  }

  private R() {}
}
