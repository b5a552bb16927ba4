package androidx.viewpager;

public final class R {

    public static final class attr {
        public static final int alpha = 2130968631;
        public static final int font = 2130969132;
        public static final int fontProviderAuthority = 2130969134;
        public static final int fontProviderCerts = 2130969135;
        public static final int fontProviderFetchStrategy = 2130969137;
        public static final int fontProviderFetchTimeout = 2130969138;
        public static final int fontProviderPackage = 2130969139;
        public static final int fontProviderQuery = 2130969140;
        public static final int fontStyle = 2130969142;
        public static final int fontVariationSettings = 2130969143;
        public static final int fontWeight = 2130969144;
        public static final int ttcIndex = 2130969924;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131100476;
        public static final int notification_icon_bg_color = 2131100477;
        public static final int ripple_material_light = 2131100492;
        public static final int secondary_text_default_material_light = 2131100502;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165285;
        public static final int compat_button_inset_vertical_material = 2131165286;
        public static final int compat_button_padding_horizontal_material = 2131165287;
        public static final int compat_button_padding_vertical_material = 2131165288;
        public static final int compat_control_corner_material = 2131165289;
        public static final int compat_notification_large_icon_max_height = 2131165290;
        public static final int compat_notification_large_icon_max_width = 2131165291;
        public static final int notification_action_icon_size = 2131165994;
        public static final int notification_action_text_size = 2131165995;
        public static final int notification_big_circle_margin = 2131165996;
        public static final int notification_content_margin_start = 2131165997;
        public static final int notification_large_icon_height = 2131165998;
        public static final int notification_large_icon_width = 2131165999;
        public static final int notification_main_column_padding_top = 2131166000;
        public static final int notification_media_narrow_margin = 2131166001;
        public static final int notification_right_icon_size = 2131166002;
        public static final int notification_right_side_padding_top = 2131166003;
        public static final int notification_small_icon_background_padding = 2131166004;
        public static final int notification_small_icon_size_as_large = 2131166005;
        public static final int notification_subtext_size = 2131166006;
        public static final int notification_top_pad = 2131166007;
        public static final int notification_top_pad_large_text = 2131166008;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231200;
        public static final int notification_bg = 2131231201;
        public static final int notification_bg_low = 2131231202;
        public static final int notification_bg_low_normal = 2131231203;
        public static final int notification_bg_low_pressed = 2131231204;
        public static final int notification_bg_normal = 2131231205;
        public static final int notification_bg_normal_pressed = 2131231206;
        public static final int notification_icon_background = 2131231207;
        public static final int notification_template_icon_bg = 2131231209;
        public static final int notification_template_icon_low_bg = 2131231210;
        public static final int notification_tile_bg = 2131231211;
        public static final int notify_panel_notification_icon_bg = 2131231212;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131296323;
        public static final int action_divider = 2131296325;
        public static final int action_image = 2131296327;
        public static final int action_text = 2131296335;
        public static final int actions = 2131296336;
        public static final int async = 2131296360;
        public static final int blocking = 2131296385;
        public static final int chronometer = 2131296458;
        public static final int forever = 2131296598;
        public static final int icon = 2131296624;
        public static final int icon_group = 2131296630;
        public static final int info = 2131296654;
        public static final int italic = 2131296681;
        public static final int line1 = 2131296719;
        public static final int line3 = 2131296720;
        public static final int normal = 2131296831;
        public static final int notification_background = 2131296833;
        public static final int notification_main_column = 2131296834;
        public static final int notification_main_column_container = 2131296835;
        public static final int right_icon = 2131296927;
        public static final int right_side = 2131296928;
        public static final int tag_transition_group = 2131297062;
        public static final int tag_unhandled_key_event_manager = 2131297063;
        public static final int tag_unhandled_key_listeners = 2131297064;
        public static final int text = 2131297067;
        public static final int text2 = 2131297068;
        public static final int time = 2131297092;
        public static final int title = 2131297094;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361864;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131493016;
        public static final int notification_action_tombstone = 2131493017;
        public static final int notification_template_custom_big = 2131493024;
        public static final int notification_template_icon_group = 2131493025;
        public static final int notification_template_part_chronometer = 2131493029;
        public static final int notification_template_part_time = 2131493030;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131886793;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131952152;
        public static final int TextAppearance_Compat_Notification_Info = 2131952153;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131952155;
        public static final int TextAppearance_Compat_Notification_Time = 2131952158;
        public static final int TextAppearance_Compat_Notification_Title = 2131952160;
        public static final int Widget_Compat_NotificationActionContainer = 2131952524;
        public static final int Widget_Compat_NotificationActionText = 2131952525;

        private style() {
        }
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968631, 2130969260};
        public static final int[] FontFamily = {2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969132, 2130969142, 2130969143, 2130969144, 2130969924};
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }

    private R() {
    }
}
