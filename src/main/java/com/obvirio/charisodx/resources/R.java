package com.obvirio.charisodx.resources;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int frame_layout_shape=0x7f040016;
        public static final int of_achievement_icon_frame=0x7f040026;
        public static final int of_achievement_icon_locked=0x7f040027;
        public static final int of_achievement_icon_unlocked=0x7f040028;
        public static final int of_achievement_notification_bkg=0x7f040029;
        public static final int of_achievement_notification_locked=0x7f04002a;
        public static final int of_feint_points_white=0x7f04002b;
        public static final int of_icon_dashboard_exit=0x7f04002c;
        public static final int of_icon_dashboard_home=0x7f04002d;
        public static final int of_icon_dashboard_settings=0x7f04002e;
        public static final int of_icon_highscore_notification=0x7f04002f;
        public static final int of_ll_logo=0x7f040030;
        public static final int of_native_loader=0x7f040031;
        public static final int of_native_loader_frame=0x7f040032;
        public static final int of_native_loader_leaf=0x7f040033;
        public static final int of_native_loader_progress=0x7f040034;
        public static final int of_native_loader_progress_01=0x7f040035;
        public static final int of_native_loader_progress_02=0x7f040036;
        public static final int of_native_loader_progress_03=0x7f040037;
        public static final int of_native_loader_progress_04=0x7f040038;
        public static final int of_native_loader_progress_05=0x7f040039;
        public static final int of_native_loader_progress_06=0x7f04003a;
        public static final int of_native_loader_progress_07=0x7f04003b;
        public static final int of_native_loader_progress_08=0x7f04003c;
        public static final int of_native_loader_progress_09=0x7f04003d;
        public static final int of_native_loader_progress_10=0x7f04003e;
        public static final int of_native_loader_progress_11=0x7f04003f;
        public static final int of_native_loader_progress_12=0x7f040040;
        public static final int of_notification_bkg=0x7f040041;
        public static final int smaad_close=0x7f040042;
        public static final int smaad_replay=0x7f040043;
        public static final int trigger_fail_image=0x7f040044;

        private drawable() {}
    }

    public static final class id {
        public static final int ap_adview=0x7f050013;
        public static final int exit_feint=0x7f050027;
        public static final int frameLayout=0x7f05002c;
        public static final int home=0x7f05002d;
        public static final int nested_window_root=0x7f050038;
        public static final int of_achievement_icon=0x7f05003e;
        public static final int of_achievement_icon_frame=0x7f05003f;
        public static final int of_achievement_notification=0x7f050040;
        public static final int of_achievement_progress_icon=0x7f050041;
        public static final int of_achievement_score=0x7f050042;
        public static final int of_achievement_score_icon=0x7f050043;
        public static final int of_achievement_text=0x7f050044;
        public static final int of_icon=0x7f050045;
        public static final int of_ll_logo_image=0x7f050046;
        public static final int of_text=0x7f050047;
        public static final int of_text1=0x7f050048;
        public static final int of_text2=0x7f050049;
        public static final int pop_btn1=0x7f05004a;
        public static final int pop_btn2=0x7f05004b;
        public static final int pop_txtview=0x7f05004c;
        public static final int progress=0x7f05004d;
        public static final int settings=0x7f050051;
        public static final int smaad_video_close=0x7f050052;
        public static final int smaad_video_endcard=0x7f050053;
        public static final int smaad_video_endcard_layout=0x7f050054;
        public static final int smaad_video_replay=0x7f050055;
        public static final int smaad_video_view=0x7f050056;
        public static final int smaad_video_view_layout=0x7f050057;
        public static final int web_view=0x7f050063;

        private id() {}
    }

    public static final class color {
        public static final int of_transparent=0x7f020015;

        private color() {}
    }

    public static final class integer {
        public static final int google_play_services_version=0x7f060001;

        private integer() {}
    }

    public static final class layout {
        public static final int amoadsdk_framelayout_webview=0x7f070002;
        public static final int amoadsdk_framelayout_webview_badge_22x22=0x7f070003;
        public static final int amoadsdk_framelayout_webview_badge_44x44=0x7f070004;
        public static final int amoadsdk_framelayout_webview_badge_88x44=0x7f070005;
        public static final int amoadsdk_framelayout_webview_badge_inactive=0x7f070006;
        public static final int amoadsdk_framelayout_webview_badge_none=0x7f070007;
        public static final int amoadsdk_popup_unity=0x7f070008;
        public static final int of_achievement_notification=0x7f07001a;
        public static final int of_native_loader=0x7f07001b;
        public static final int of_nested_window=0x7f07001c;
        public static final int of_simple_notification=0x7f07001d;
        public static final int of_two_line_notification=0x7f07001e;
        public static final int smaad_video=0x7f07001f;

        private layout() {}
    }

    public static final class menu {
        public static final int of_dashboard=0x7f080000;

        private menu() {}
    }

    public static final class string {
        public static final int app_id=0x7f0a0001;
        public static final int app_name=0x7f0a0002;
        public static final int of_achievement_load_null=0x7f0a001d;
        public static final int of_achievement_unlock_null=0x7f0a001e;
        public static final int of_achievement_unlocked=0x7f0a001f;
        public static final int of_banned_dialog=0x7f0a0020;
        public static final int of_bitmap_decode_error=0x7f0a0021;
        public static final int of_cancel=0x7f0a0022;
        public static final int of_cant_compress_blob=0x7f0a0023;
        public static final int of_crash_report_query=0x7f0a0024;
        public static final int of_device=0x7f0a0025;
        public static final int of_error_parsing_error_message=0x7f0a0026;
        public static final int of_exit_feint=0x7f0a0027;
        public static final int of_file_not_found=0x7f0a0028;
        public static final int of_home=0x7f0a0029;
        public static final int of_id_cannot_be_null=0x7f0a002a;
        public static final int of_io_exception_on_download=0x7f0a002b;
        public static final int of_ioexception_reading_body=0x7f0a002c;
        public static final int of_key_cannot_be_null=0x7f0a002d;
        public static final int of_loading_feint=0x7f0a002e;
        public static final int of_low_memory_profile_pic=0x7f0a002f;
        public static final int of_malformed_request_error=0x7f0a0030;
        public static final int of_name_cannot_be_null=0x7f0a0031;
        public static final int of_no=0x7f0a0032;
        public static final int of_no_blob=0x7f0a0033;
        public static final int of_no_video=0x7f0a0034;
        public static final int of_nodisk=0x7f0a0035;
        public static final int of_now_logged_in_as_format=0x7f0a0036;
        public static final int of_null_icon_url=0x7f0a0037;
        public static final int of_offline_notification=0x7f0a0038;
        public static final int of_offline_notification_line2=0x7f0a0039;
        public static final int of_ok=0x7f0a003a;
        public static final int of_operation_not_permitted_due_to_parental_controls=0x7f0a003b;
        public static final int of_profile_pic_changed=0x7f0a003c;
        public static final int of_profile_picture_download_failed=0x7f0a003d;
        public static final int of_profile_url_null=0x7f0a003e;
        public static final int of_score_submitted_notification=0x7f0a003f;
        public static final int of_sdcard=0x7f0a0040;
        public static final int of_secret_cannot_be_null=0x7f0a0041;
        public static final int of_server_error_code_format=0x7f0a0042;
        public static final int of_settings=0x7f0a0043;
        public static final int of_switched_accounts=0x7f0a0044;
        public static final int of_timeout=0x7f0a0045;
        public static final int of_unexpected_response_format=0x7f0a0046;
        public static final int of_unknown_server_error=0x7f0a0047;
        public static final int of_yes=0x7f0a0048;
        public static final int sender_id=0x7f0a0051;
        public static final int smaad_screen_type=0x7f0a0052;

        private string() {}
    }

    public static final class style {
        public static final int OFLoading=0x7f0b0003;
        public static final int OFNestedWindow=0x7f0b0004;

        private style() {}
    }
}
