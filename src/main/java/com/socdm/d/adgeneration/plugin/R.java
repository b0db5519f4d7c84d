package com.socdm.d.adgeneration.plugin;

public final class R {
    private R() {}

    public static final class attr {
        public static final int alpha=0x7f010003;

        private attr() {}
    }

    public static final class color {
        public static final int primary_text_default_material_dark=0x7f020016;
        public static final int ripple_material_light=0x7f020017;
        public static final int secondary_text_default_material_dark=0x7f020018;
        public static final int secondary_text_default_material_light=0x7f020019;

        private color() {}
    }

    public static final class dimen {
        public static final int notification_large_icon_height=0x7f030010;
        public static final int notification_large_icon_width=0x7f030011;
        public static final int notification_subtext_size=0x7f030018;

        private dimen() {}
    }

    public static final class drawable {
        public static final int adg_native_ad_template_banner_cta=0x7f040000;
        public static final int adg_native_ad_template_rect_cta=0x7f040001;
        public static final int notification_template_icon_bg=0x7f040022;

        private drawable() {}
    }

    public static final class id {
        public static final int action0=0x7f050000;
        public static final int action_divider=0x7f050002;
        public static final int adg_native_ad_template_banner_view=0x7f050006;
        public static final int adg_native_ad_template_banner_view_cta_text=0x7f050007;
        public static final int adg_native_ad_template_banner_view_media_container=0x7f050008;
        public static final int adg_native_ad_template_banner_view_sponsored=0x7f050009;
        public static final int adg_native_ad_template_banner_view_title=0x7f05000a;
        public static final int adg_native_ad_template_rect_view=0x7f05000b;
        public static final int adg_native_ad_template_rect_view_cta_text=0x7f05000c;
        public static final int adg_native_ad_template_rect_view_media_container=0x7f05000d;
        public static final int adg_native_ad_template_rect_view_sponsored=0x7f05000e;
        public static final int adg_native_ad_template_rect_view_title=0x7f05000f;
        public static final int bottom=0x7f050017;
        public static final int cancel_action=0x7f05001d;
        public static final int chronometer=0x7f050021;
        public static final int end=0x7f050025;
        public static final int end_padder=0x7f050026;
        public static final int home=0x7f05002d;
        public static final int icon=0x7f05002e;
        public static final int info=0x7f050031;
        public static final int line1=0x7f050035;
        public static final int line3=0x7f050036;
        public static final int media_actions=0x7f050037;
        public static final int none=0x7f050039;
        public static final int normal=0x7f05003a;
        public static final int status_bar_latest_event_content=0x7f05005a;
        public static final int text=0x7f05005e;
        public static final int text2=0x7f05005f;
        public static final int time=0x7f050060;
        public static final int title=0x7f050061;
        public static final int top=0x7f050062;

        private id() {}
    }

    public static final class integer {
        public static final int cancel_button_image_alpha=0x7f060000;
        public static final int status_bar_notification_info_maxnum=0x7f060002;

        private integer() {}
    }

    public static final class layout {
        public static final int adg_native_ad_template_banner_view=0x7f070000;
        public static final int adg_native_ad_template_rect_view=0x7f070001;
        public static final int notification_media_action=0x7f07000d;
        public static final int notification_media_cancel_action=0x7f07000e;
        public static final int notification_template_big_media=0x7f07000f;
        public static final int notification_template_big_media_narrow=0x7f070011;
        public static final int notification_template_media=0x7f070016;
        public static final int notification_template_part_chronometer=0x7f070018;
        public static final int notification_template_part_time=0x7f070019;

        private layout() {}
    }

    public static final class string {
        public static final int app_name=0x7f0a0002;
        public static final int status_bar_notification_info_overflow=0x7f0a0053;

        private string() {}
    }

    public static final class styleable {
        public static final int[] ColorStateListItem=new int[]{android.R.attr.color, android.R.attr.alpha,R.attr.alpha};
        public static final int ColorStateListItem_alpha=2;
        public static final int ColorStateListItem_android_alpha=1;
        public static final int ColorStateListItem_android_color=0;

        private styleable() {}
    };

}
