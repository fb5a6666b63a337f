package xyz.zalrebex.app;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int sleep_data_source_options = 0x7f010000;
  }

  public static final class color {
    private color() {}

    public static int banana_yellow = 0x7f040002;
    public static int ink = 0x7f040005;
    public static int line = 0x7f040006;
    public static int surface = 0x7f040009;
    public static int surface_muted = 0x7f04000a;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_zalrebex_launcher = 0x7f060000;
    public static int panel_background = 0x7f060014;
  }

  public static final class id {
    private id() {}

    public static int appSummary = 0x7f070026;
    public static int appTitle = 0x7f070027;
    public static int connectHealthButton = 0x7f07002b;
    public static int devApiBaseUrlInput = 0x7f07002c;
    public static int devApiKeyInput = 0x7f07002d;
    public static int devModeSwitch = 0x7f07002e;
    public static int devSettingsGroup = 0x7f07002f;
    public static int doneSettingsButton = 0x7f070031;
    public static int healthPanel = 0x7f070034;
    public static int healthPanelTitle = 0x7f070035;
    public static int mainContent = 0x7f07003d;
    public static int mainScrollView = 0x7f07003e;
    public static int openSettingsButton = 0x7f070043;
    public static int prodApiBaseUrlInput = 0x7f070044;
    public static int prodApiKeyInput = 0x7f070045;
    public static int prodSettingsPanel = 0x7f070046;
    public static int refreshStatusButton = 0x7f070047;
    public static int reportSleepButton = 0x7f070048;
    public static int saveSettingsButton = 0x7f07004c;
    public static int settingsContent = 0x7f07004d;
    public static int settingsScrollView = 0x7f07004e;
    public static int settingsStatusText = 0x7f07004f;
    public static int settingsSummary = 0x7f070050;
    public static int settingsTitle = 0x7f070051;
    public static int sleepDataSourceSpinner = 0x7f070052;
    public static int statusText = 0x7f070053;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f090000;
    public static int activity_settings = 0x7f090001;
  }

  public static final class string {
    private string() {}

    public static int action_connect_health = 0x7f0a0000;
    public static int action_done = 0x7f0a0001;
    public static int action_open_settings = 0x7f0a0002;
    public static int action_refresh_status = 0x7f0a0003;
    public static int action_report_sleep = 0x7f0a0004;
    public static int action_save_settings = 0x7f0a0005;
    public static int app_name = 0x7f0a0007;
    public static int dev_api_base_hint = 0x7f0a000f;
    public static int dev_api_base_label = 0x7f0a0010;
    public static int dev_api_key_hint = 0x7f0a0011;
    public static int dev_api_key_label = 0x7f0a0012;
    public static int dev_mode_label = 0x7f0a0013;
    public static int health_permissions_body = 0x7f0a0014;
    public static int health_permissions_title = 0x7f0a0015;
    public static int main_heading = 0x7f0a0016;
    public static int main_summary = 0x7f0a0017;
    public static int prod_api_base_hint = 0x7f0a0018;
    public static int prod_api_base_label = 0x7f0a0019;
    public static int prod_api_key_hint = 0x7f0a001a;
    public static int prod_api_key_label = 0x7f0a001b;
    public static int settings_heading = 0x7f0a001c;
    public static int settings_summary = 0x7f0a001d;
    public static int sleep_data_source_label = 0x7f0a001e;
    public static int status_auto_reporting_background_active = 0x7f0a001f;
    public static int status_auto_reporting_foreground_active = 0x7f0a0020;
    public static int status_health_available = 0x7f0a0022;
    public static int status_health_connected = 0x7f0a0023;
    public static int status_health_permission_denied = 0x7f0a0024;
    public static int status_health_permission_missing = 0x7f0a0025;
    public static int status_health_unavailable = 0x7f0a0026;
    public static int status_health_update_required = 0x7f0a0027;
    public static int status_no_sleep_records = 0x7f0a0028;
    public static int status_reported_sleep = 0x7f0a0029;
    public static int status_reporting = 0x7f0a002a;
    public static int status_reporting_target_required = 0x7f0a002b;
    public static int status_settings_saved = 0x7f0a002c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Zalrebex = 0x7f0b0005;
  }
}
