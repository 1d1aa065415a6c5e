package ru.rustore.sdk.pushclient;

public final class R {
  private R() {}

  public static final class drawable {
    public static int vkpns_default_notification_icon = 2131165346;
    private drawable() {}
  }

  public static final class string {
    public static int push_client_common_cancel = 2131689594;
    public static int push_client_common_close = 2131689595;
    public static int push_client_common_not_now = 2131689596;
    public static int push_client_common_ok = 2131689597;
    public static int push_client_default_open_error = 2131689598;
    public static int ru_store_push_client_background_work_unavailable_button = 2131689599;
    public static int ru_store_push_client_background_work_unavailable_text = 2131689600;
    public static int ru_store_push_client_background_work_unavailable_title = 2131689601;
    public static int ru_store_push_client_not_installed_button = 2131689602;
    public static int ru_store_push_client_not_installed_text = 2131689603;
    public static int ru_store_push_client_not_installed_title = 2131689604;
    public static int ru_store_push_client_outdated_button = 2131689605;
    public static int ru_store_push_client_outdated_text = 2131689606;
    public static int ru_store_push_client_outdated_title = 2131689607;
    public static int ru_store_push_client_unknown_feature_text = 2131689608;
    public static int ru_store_push_client_unknown_feature_title = 2131689609;
    public static int ru_store_push_client_user_unauthorized_button = 2131689610;
    public static int ru_store_push_client_user_unauthorized_text = 2131689611;
    public static int ru_store_push_client_user_unauthorized_title = 2131689612;
    public static int vkpns_default_notification_channel_name = 2131689615;
    private string() {}
  }
}
