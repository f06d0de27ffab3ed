package com.kwai.opensdk.allin;

public final class R
{
	private R()
	{
	}

	public static final class attr
	{
		public static final int font = 2130837505;
		public static final int fontProviderAuthority = 2130837506;
		public static final int fontProviderCerts = 2130837507;
		public static final int fontProviderFetchStrategy = 2130837508;
		public static final int fontProviderFetchTimeout = 2130837509;
		public static final int fontProviderPackage = 2130837510;
		public static final int fontProviderQuery = 2130837511;
		public static final int fontStyle = 2130837512;
		public static final int fontWeight = 2130837513;
		public static final int max_height_list_view = 2130837524;

		private attr()
		{
		}
	}

	public static final class anim
	{
		public static final int allin_dialog_enter = 2130771968;
		public static final int allin_dialog_enter_bottom = 2130771969;
		public static final int allin_dialog_exit = 2130771970;
		public static final int allin_dialog_exit_bottom = 2130771971;

		private anim()
		{
		}
	}

	public static final class layout
	{
		public static final int act_dialog_azeroth_sdk_upgrade = 2131296256;
		public static final int allin_default_webview = 2131296263;
		public static final int allin_downloading_dialog = 2131296264;
		public static final int allin_game_float_webview = 2131296265;
		public static final int allin_game_webview = 2131296266;
		public static final int allin_kwai_simple_tip = 2131296267;
		public static final int allin_update_tip_alert_dialog = 2131296268;
		public static final int allin_webview_share_dialog = 2131296269;
		public static final int item_azeroth_sdk_upgarde = 2131296278;
		public static final int notification_action = 2131296280;
		public static final int notification_action_tombstone = 2131296281;
		public static final int notification_template_custom_big = 2131296288;
		public static final int notification_template_icon_group = 2131296289;
		public static final int notification_template_part_chronometer = 2131296293;
		public static final int notification_template_part_time = 2131296294;
		public static final int view_page_info = 2131296303;

		private layout()
		{
		}
	}

	public static final class integer
	{
		public static final int status_bar_notification_info_maxnum = 2131230721;

		private integer()
		{
		}
	}

	public static final class bool
	{
		public static final int abc_action_bar_embed_tabs = 2130903040;

		private bool()
		{
		}
	}

	public static final class color
	{
		public static final int azeroth_upgrade_blue = 2130968576;
		public static final int azeroth_upgrade_green = 2130968577;
		public static final int azeroth_upgrade_orange = 2130968578;
		public static final int azeroth_upgrade_red = 2130968579;
		public static final int notification_action_color_filter = 2130968581;
		public static final int notification_icon_bg_color = 2130968582;
		public static final int ripple_material_light = 2130968585;
		public static final int secondary_text_default_material_light = 2130968587;

		private color()
		{
		}
	}

	public static final class dimen
	{
		public static final int compat_button_inset_horizontal_material = 2131034112;
		public static final int compat_button_inset_vertical_material = 2131034113;
		public static final int compat_button_padding_horizontal_material = 2131034114;
		public static final int compat_button_padding_vertical_material = 2131034115;
		public static final int compat_control_corner_material = 2131034116;
		public static final int notification_action_icon_size = 2131034117;
		public static final int notification_action_text_size = 2131034118;
		public static final int notification_big_circle_margin = 2131034119;
		public static final int notification_content_margin_start = 2131034120;
		public static final int notification_large_icon_height = 2131034121;
		public static final int notification_large_icon_width = 2131034122;
		public static final int notification_main_column_padding_top = 2131034123;
		public static final int notification_media_narrow_margin = 2131034124;
		public static final int notification_right_icon_size = 2131034125;
		public static final int notification_right_side_padding_top = 2131034126;
		public static final int notification_small_icon_background_padding = 2131034127;
		public static final int notification_small_icon_size_as_large = 2131034128;
		public static final int notification_subtext_size = 2131034129;
		public static final int notification_top_pad = 2131034130;
		public static final int notification_top_pad_large_text = 2131034131;

		private dimen()
		{
		}
	}

	public static final class drawable
	{
		public static final int allin_game_webview_loading_line = 2131099648;
		public static final int allin_icon_close = 2131099649;
		public static final int allin_navi_back = 2131099650;
		public static final int allin_progressbar = 2131099651;
		public static final int allin_red_dot = 2131099652;
		public static final int allin_tip_bg = 2131099653;
		public static final int allin_webview_btn_back_normal = 2131099654;
		public static final int allin_webview_btn_backgame_normal = 2131099655;
		public static final int allin_webview_btn_go_forward_normal = 2131099656;
		public static final int allin_webview_btn_reload_normal = 2131099657;
		public static final int allin_webview_btn_share_normal = 2131099658;
		public static final int allin_webview_loading_line = 2131099659;
		public static final int notification_action_background = 2131099721;
		public static final int notification_bg = 2131099722;
		public static final int notification_bg_low = 2131099723;
		public static final int notification_bg_low_normal = 2131099724;
		public static final int notification_bg_low_pressed = 2131099725;
		public static final int notification_bg_normal = 2131099726;
		public static final int notification_bg_normal_pressed = 2131099727;
		public static final int notification_icon_background = 2131099728;
		public static final int notification_template_icon_bg = 2131099729;
		public static final int notification_template_icon_low_bg = 2131099730;
		public static final int notification_tile_bg = 2131099731;
		public static final int notify_panel_notification_icon_bg = 2131099732;
		public static final int shape_dialog_azeroth_sdk_upgrade = 2131099733;
		public static final int webview_btn_shareks_narmal = 2131099739;
		public static final int webview_btn_sharepyq_narmal = 2131099740;
		public static final int webview_btn_shareqq_narmal = 2131099741;
		public static final int webview_btn_shareqzone_narmal = 2131099742;
		public static final int webview_btn_sharewb_narmal = 2131099743;
		public static final int webview_btn_sharewx_narmal = 2131099744;

		private drawable()
		{
		}
	}

	public static final class id
	{
		public static final int action_container = 2131165185;
		public static final int action_divider = 2131165186;
		public static final int action_image = 2131165187;
		public static final int action_text = 2131165188;
		public static final int actions = 2131165189;
		public static final int async = 2131165191;
		public static final int azeroth_lv_upgrade_info = 2131165192;
		public static final int azeroth_tv_known = 2131165193;
		public static final int backArea = 2131165194;
		public static final int back_iv = 2131165196;
		public static final int backgame = 2131165197;
		public static final int blocking = 2131165198;
		public static final int bottomBar = 2131165200;
		public static final int bottom_tv = 2131165202;
		public static final int cancel_tv = 2131165204;
		public static final int chronometer = 2131165211;
		public static final int close_btn = 2131165215;
		public static final int forever = 2131165222;
		public static final int forwardArea = 2131165223;
		public static final int icon = 2131165225;
		public static final int icon_group = 2131165226;
		public static final int info = 2131165228;
		public static final int italic = 2131165229;
		public static final int item_azeroth_tv_upgrade_alert = 2131165230;
		public static final int item_azeroth_tv_upgrade_info = 2131165231;
		public static final int kanas_debug_layout_page_info = 2131165232;
		public static final int kanas_debug_tv_copy_page_info = 2131165233;
		public static final int kanas_debug_tv_page_info = 2131165234;
		public static final int line1 = 2131165243;
		public static final int line3 = 2131165244;
		public static final int login_container = 2131165248;
		public static final int normal = 2131165256;
		public static final int notification_background = 2131165257;
		public static final int notification_main_column = 2131165258;
		public static final int notification_main_column_container = 2131165259;
		public static final int place_holder_view = 2131165280;
		public static final int progressBar = 2131165282;
		public static final int progress_bar = 2131165283;
		public static final int progress_tv = 2131165284;
		public static final int red_dot_iv = 2131165288;
		public static final int reloadArea = 2131165289;
		public static final int right_icon = 2131165292;
		public static final int right_side = 2131165293;
		public static final int right_tv = 2131165294;
		public static final int shareArea = 2131165297;
		public static final int share_content = 2131165298;
		public static final int share_title_bar_iv = 2131165299;
		public static final int split_line = 2131165300;
		public static final int text = 2131165305;
		public static final int text2 = 2131165306;
		public static final int time = 2131165307;
		public static final int tip_tv = 2131165308;
		public static final int title = 2131165309;
		public static final int titleBarArea = 2131165310;
		public static final int title_bar = 2131165311;
		public static final int title_tv = 2131165312;
		public static final int toolbar_area = 2131165313;
		public static final int tv_dialog_message = 2131165319;
		public static final int tv_dialog_ok = 2131165320;
		public static final int tv_dialog_title = 2131165321;
		public static final int webview = 2131165327;

		private id()
		{
		}
	}

	public static final class raw
	{
		public static final int in_ca = 2131427328;
		public static final int out_ca = 2131427329;
		public static final int root_ca = 2131427330;

		private raw()
		{
		}
	}

	public static final class string
	{
		public static final int allin_continue_download = 2131492864;
		public static final int allin_continue_upload = 2131492865;
		public static final int allin_download_fail = 2131492866;
		public static final int allin_download_pendding = 2131492867;
		public static final int allin_download_success = 2131492868;
		public static final int allin_downloading_process = 2131492869;
		public static final int allin_goto_download = 2131492870;
		public static final int allin_goto_install = 2131492871;
		public static final int allin_install_tip_message = 2131492872;
		public static final int allin_no_storage_permission = 2131492873;
		public static final int allin_sdcard_space_i_know = 2131492874;
		public static final int allin_sdcard_space_i_know_quit = 2131492875;
		public static final int allin_sdcard_space_notenough = 2131492876;
		public static final int allin_update_tip_message = 2131492877;
		public static final int allin_upload_fail = 2131492878;
		public static final int allin_uploading_process = 2131492879;
		public static final int allin_webview_backgame = 2131492880;
		public static final int allin_webview_cancel_share = 2131492881;
		public static final int allin_webview_kwai_friend = 2131492882;
		public static final int allin_webview_kwai_qq = 2131492883;
		public static final int allin_webview_kwai_qzone = 2131492884;
		public static final int allin_webview_kwai_share = 2131492885;
		public static final int allin_webview_kwai_wechat = 2131492886;
		public static final int allin_webview_kwai_weibo = 2131492887;
		public static final int app_name = 2131492888;
		public static final int azeroth_upgrade_forced = 2131492889;
		public static final int azeroth_upgrade_info = 2131492890;
		public static final int azeroth_upgrade_recommended = 2131492891;
		public static final int status_bar_notification_info_overflow = 2131493011;

		private string()
		{
		}
	}

	public static final class style
	{
		public static final int TextAppearance_Compat_Notification = 2131558405;
		public static final int TextAppearance_Compat_Notification_Info = 2131558406;
		public static final int TextAppearance_Compat_Notification_Line2 = 2131558408;
		public static final int TextAppearance_Compat_Notification_Time = 2131558411;
		public static final int TextAppearance_Compat_Notification_Title = 2131558413;
		public static final int Widget_Compat_NotificationActionContainer = 2131558419;
		public static final int Widget_Compat_NotificationActionText = 2131558420;
		public static final int share_webview_anim = 2131558423;

		private style()
		{
		}
	}

	public static final class styleable
	{
		public static final int AzerothMaxHeightListView_max_height_list_view = 0;
		public static final int[] AzerothMaxHeightListView = {2130837524};

		public static final int FontFamilyFont_android_font = 0;
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_font = 3;
		public static final int FontFamilyFont_fontStyle = 4;
		public static final int FontFamilyFont_fontWeight = 5;

		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
		public static final int[] FontFamily = {2130837506, 2130837507, 2130837508, 2130837509, 2130837510, 2130837511};
		public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130837505, 2130837512, 2130837513};

		private styleable()
		{
		}
	}

	public static final class xml
	{
		public static final int allin_file_paths = 2131689472;

		private xml()
		{
		}
	}
}
