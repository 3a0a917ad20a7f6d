package club.melrobex.app;

public final class R {
    private R() {}

    public static final class anim {
        public static int fade_in = 2130771996;
        public static int slide_fade_in = 2130772017;

        private anim() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131099762;
        public static int splash_bg = 2131100604;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_onboarding_button = 2131230845;
        public static int bg_onboarding_gradient = 2131230846;
        public static int dot_active = 2131230881;
        public static int dot_inactive = 2131230882;
        public static int ic_arrow_back = 2131230888;
        public static int ic_launcher_background = 2131230901;
        public static int ic_launcher_foreground = 2131230902;
        public static int ic_launcher_foreground_v = 2131230903;
        public static int ic_logo_vector = 2131230904;
        public static int ic_notif_bell = 2131230913;
        public static int ic_notif_calendar = 2131230914;
        public static int ic_notif_team = 2131230915;
        public static int ic_notif_trophy = 2131230916;
        public static int ic_notification = 2131230917;
        public static int ic_onboarding_find = 2131230918;
        public static int ic_onboarding_notify = 2131230919;
        public static int ic_onboarding_register = 2131230920;
        public static int ic_splash_icon = 2131230922;
        public static int ic_splash_logo = 2131230923;
        public static int ic_splash_logo_bitmap = 2131230924;
        public static int ic_wifi_off = 2131230925;
        public static int preloader_logo = 2131231000;
        public static int splash = 2131231001;
        public static int splash_background = 2131231002;
        public static int splash_branding = 2131231003;
        public static int widget_bg = 2131231008;

        private drawable() {
        }
    }

    public static final class id {
        public static int FirstFragment = 2131296261;
        public static int SecondFragment = 2131296270;
        public static int action_FirstFragment_to_SecondFragment = 2131296311;
        public static int action_SecondFragment_to_FirstFragment = 2131296312;
        public static int body = 2131296365;
        public static int btnNext = 2131296377;
        public static int btnSkip = 2131296378;
        public static int dotsContainer = 2131296441;
        public static int empty_view = 2131296460;
        public static int icon = 2131296509;
        public static int illustration = 2131296515;
        public static int nav_graph = 2131296602;
        public static int open_button = 2131296628;
        public static int progress_bar = 2131296666;
        public static int recycler_view = 2131296672;
        public static int retry_button = 2131296675;
        public static int subtitle = 2131296749;
        public static int swipe_refresh = 2131296751;
        public static int time = 2131296785;
        public static int title = 2131296786;
        public static int toolbar = 2131296790;
        public static int viewPager = 2131296814;
        public static int widget_calories = 2131296827;
        public static int widget_date = 2131296828;
        public static int widget_height = 2131296829;
        public static int widget_jumps = 2131296830;
        public static int widget_rings = 2131296831;
        public static int widget_steps = 2131296832;
        public static int widget_streak = 2131296833;
        public static int widget_time = 2131296834;
        public static int widget_title = 2131296835;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492895;
        public static int activity_notifications = 2131492896;
        public static int activity_offline = 2131492897;
        public static int activity_onboarding = 2131492898;
        public static int empty_notifications = 2131492919;
        public static int fragment_onboarding_slide = 2131492921;
        public static int item_notification = 2131492925;
        public static int widget_activity_stats = 2131492991;
        public static int widget_next_event = 2131492992;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623937;
        public static int ic_launcher_alt1 = 2131623938;
        public static int ic_launcher_alt10 = 2131623939;
        public static int ic_launcher_alt11 = 2131623940;
        public static int ic_launcher_alt12 = 2131623941;
        public static int ic_launcher_alt2 = 2131623942;
        public static int ic_launcher_alt3 = 2131623943;
        public static int ic_launcher_alt4 = 2131623944;
        public static int ic_launcher_alt5 = 2131623945;
        public static int ic_launcher_alt6 = 2131623946;
        public static int ic_launcher_alt7 = 2131623947;
        public static int ic_launcher_alt8 = 2131623948;
        public static int ic_launcher_alt9 = 2131623949;
        public static int ic_launcher_foreground = 2131623950;
        public static int ic_launcher_round = 2131623951;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 2131689472;

        private navigation() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int consent_btn_allow = 2131886145;
        public static int consent_btn_cancel = 2131886146;
        public static int consent_btn_details = 2131886147;
        public static int consent_message = 2131886148;
        public static int consent_title = 2131886149;
        public static int custom_url_scheme = 2131886151;
        public static int default_web_client_id = 2131886153;
        public static int gcm_defaultSenderId = 2131886171;
        public static int google_api_key = 2131886175;
        public static int google_app_id = 2131886176;
        public static int google_crash_reporting_api_key = 2131886177;
        public static int google_storage_bucket = 2131886178;
        public static int package_name = 2131886296;
        public static int press_back_again_to_exit = 2131886302;
        public static int project_id = 2131886304;

        // Стриминг — строки UI
        public static int stream_back = 2131886324;
        public static int stream_cancel = 2131886337;
        public static int stream_cam_denied_title = 2131886336;
        public static int stream_cam_denied_msg = 2131886335;
        public static int stream_btn_close = 2131886327;
        public static int stream_btn_debug = 2131886328;
        public static int stream_btn_log = 2131886329;
        public static int stream_btn_rec = 2131886330;
        public static int stream_btn_rec_stop = 2131886332;
        public static int stream_btn_start_live = 2131886333;
        public static int stream_btn_stop = 2131886334;
        public static int stream_on = 2131886390;
        public static int stream_off = 2131886389;
        public static int stream_share = 2131886418;
        public static int stream_debug_event_to_frame = 2131886340;
        public static int stream_debug_snapshot = 2131886341;
        public static int stream_log_chooser = 2131886358;
        public static int stream_mode_off = 2131886365;
        public static int stream_mode_live = 2131886362;
        public static int stream_mode_splash = 2131886368;
        public static int stream_overlay_mode_left = 2131886393;
        public static int stream_overlay_mode = 2131886392;
        public static int stream_manual_short = 2131886359;
        public static int stream_overlay_manual_mode = 2131886391;
        public static int stream_recording_info = 2131886413;
        public static int stream_duration_unknown = 2131886350;
        public static int stream_btn_rec_settings = 2131886331;
        public static int stream_keep_live = 2131886355;
        public static int stream_keep_rec = 2131886356;
        public static int stream_mic_external = 2131886361;
        public static int stream_mic_builtin = 2131886360;
        public static int stream_dest_folder = 2131886343;
        public static int stream_dest_gallery = 2131886344;
        public static int stream_dest_short_folder = 2131886345;
        public static int stream_dest_short_gallery = 2131886346;
        public static int stream_status_ready = 2131886430;
        public static int stream_status_connecting = 2131886424;
        public static int stream_status_live = 2131886425;
        public static int stream_status_reconnecting = 2131886431;
        public static int stream_status_stopping = 2131886433;
        public static int stream_status_stopped = 2131886432;
        public static int stream_status_prepare_failed = 2131886429;
        public static int stream_status_no_data = 2131886427;
        public static int stream_status_bad_overlay_link = 2131886422;
        public static int stream_status_no_connection = 2131886426;
        public static int stream_status_bad_server = 2131886423;
        public static int stream_status_no_data_sent = 2131886428;
        public static int stream_overlay_unavailable = 2131886395;
        public static int stream_overlay_no_data = 2131886394;
        public static int stream_fg_channel = 2131886352;
        public static int stream_fg_recording = 2131886354;
        public static int stream_fg_broadcasting = 2131886351;
        public static int stream_fg_default_text = 2131886353;
        public static int stream_notice_hevc_blocks_live = 2131886371;
        public static int stream_notice_stop_first = 2131886386;
        public static int stream_notice_low_space = 2131886372;
        public static int stream_notice_rec_start_failed = 2131886383;
        public static int stream_notice_storage_full = 2131886387;
        public static int stream_notice_mic_unplugged = 2131886373;
        public static int stream_notice_no_bt_perm = 2131886374;
        public static int stream_notice_rec_saved = 2131886382;
        public static int stream_notice_saving = 2131886385;
        public static int stream_notice_rec_error = 2131886380;
        public static int stream_notice_video_saved = 2131886388;
        public static int stream_notice_save_failed = 2131886384;
        public static int stream_notice_no_storage_perm = 2131886376;
        public static int stream_notice_no_mic = 2131886375;
        public static int stream_notice_overlay_unavailable = 2131886377;
        public static int stream_stats_mbps = 2131886420;
        public static int stream_stats_low_bitrate = 2131886419;
        public static int stream_stats_scoreboard = 2131886421;
        public static int stream_banner_interrupted = 2131886325;
        public static int stream_notice_quality_reduced = 2131886378;
        public static int stream_reason_weak_network = 2131886404;
        public static int stream_reason_overheat = 2131886403;
        public static int stream_notice_quality_restored = 2131886379;
        public static int stream_notice_auth_rejected = 2131886370;
        public static int stream_notice_rec_h264_with_live = 2131886381;
        public static int stream_codec_h264 = 2131886338;
        public static int stream_codec_hevc = 2131886339;
        public static int stream_quality_hint_1080 = 2131886400;
        public static int stream_quality_hint_540 = 2131886401;
        public static int stream_quality_hint_720 = 2131886402;
        public static int stream_stop = 2131886434;
        public static int stream_stop_live_title = 2131886435;
        public static int stream_stop_rec_title = 2131886437;
        public static int stream_stop_rec_msg = 2131886436;
        public static int stream_yes = 2131886438;
        public static int stream_no = 2131886369;
        public static int stream_dest_to_gallery = 2131886348;
        public static int stream_dest_to_folder = 2131886347;
        public static int stream_delete = 2131886342;
        public static int stream_done = 2131886349;
        public static int stream_pending_title = 2131886399;
        public static int stream_pending_save_gallery = 2131886398;
        public static int stream_pending_save_folder = 2131886397;
        public static int stream_pending_msg = 2131886396;
        public static int stream_save_failed_folder = 2131886414;
        public static int stream_save_failed_gallery = 2131886415;
        public static int stream_save_failed_msg = 2131886416;
        public static int stream_later = 2131886357;
        public static int stream_settings = 2131886417;
        public static int stream_rec_settings_title = 2131886412;
        public static int stream_rec_item_dest = 2131886407;
        public static int stream_rec_item_quality = 2131886409;
        public static int stream_rec_item_format = 2131886408;
        public static int stream_rec_item_with_live = 2131886410;
        public static int stream_rec_dest_title = 2131886405;
        public static int stream_rec_quality_title = 2131886411;
        public static int stream_rec_format_title = 2131886406;
        // Панель аудио
        public static int stream_btn_audio = 2131886326;
        public static int stream_audio_panel_title = 2131886322;
        public static int stream_mode_off_short = 2131886366;
        public static int stream_mode_live_short = 2131886363;
        public static int stream_mode_set_summary = 2131886367;
        public static int stream_mode_match_summary = 2131886364;
        public static int stream_audio_input_label = 2131886316;
        public static int stream_audio_input_title = 2131886319;
        public static int stream_audio_input_msg = 2131886317;
        public static int stream_audio_input_placeholder = 2131886318;
        public static int stream_audio_host_mic = 2131886315;
        public static int stream_audio_bt_call_quality = 2131886313;
        public static int stream_audio_room_mic = 2131886323;
        public static int stream_audio_hint = 2131886314;
        // Фоновая музыка
        public static int stream_audio_music_cue = 2131886320;
        public static int stream_audio_music_playing = 2131886321;

        public static int title_activity_main = 2131886440;
        public static int widget_activity_stats_description = 2131886441;
        public static int widget_description = 2131886442;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int AppTheme_NoActionBar = 2131951629;
        public static int AppTheme_NoActionBarLaunch = 2131951630;
        public static int AppTheme_Onboarding = 2131951631;
        public static int Theme_MelroBex_Splash = 2131952329;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2132082688;
        public static int file_paths = 2132082689;
        public static int widget_activity_stats_info = 2132082696;
        public static int widget_info = 2132082697;

        private xml() {
        }
    }
}
