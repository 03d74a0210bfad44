package mpp.common;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 0x7f05002d;
        public static int colorBackground = 0x7f05002e;
        public static int colorPrimary = 0x7f05002f;
        public static int colorPrimaryDark = 0x7f050030;
    }

    public static final class drawable {
        private drawable() {}

        public static int btn_google_dark_disabled_hdpi_9 = 0x7f07007e;
        public static int btn_google_dark_disabled_ldpi_9 = 0x7f07007f;
        public static int btn_google_dark_disabled_mdpi_9 = 0x7f070080;
        public static int btn_google_dark_disabled_tvdpi_9 = 0x7f070081;
        public static int btn_google_dark_disabled_xhdpi_9 = 0x7f070082;
        public static int btn_google_dark_disabled_xxhdpi_9 = 0x7f070083;
        public static int btn_google_dark_disabled_xxxhdpi_9 = 0x7f070084;
        public static int btn_google_dark_focus_hdpi_9 = 0x7f070085;
        public static int btn_google_dark_focus_ldpi_9 = 0x7f070086;
        public static int btn_google_dark_focus_mdpi_9 = 0x7f070087;
        public static int btn_google_dark_focus_tvdpi_9 = 0x7f070088;
        public static int btn_google_dark_focus_xhdpi_9 = 0x7f070089;
        public static int btn_google_dark_focus_xxhdpi_9 = 0x7f07008a;
        public static int btn_google_dark_focus_xxxhdpi_9 = 0x7f07008b;
        public static int btn_google_dark_normal_hdpi_9 = 0x7f07008c;
        public static int btn_google_dark_normal_ldpi_9 = 0x7f07008d;
        public static int btn_google_dark_normal_mdpi_9 = 0x7f07008e;
        public static int btn_google_dark_normal_tvdpi_9 = 0x7f07008f;
        public static int btn_google_dark_normal_xhdpi_9 = 0x7f070090;
        public static int btn_google_dark_normal_xxhdpi_9 = 0x7f070091;
        public static int btn_google_dark_normal_xxxhdpi_9 = 0x7f070092;
        public static int btn_google_dark_pressed_hdpi_9 = 0x7f070093;
        public static int btn_google_dark_pressed_ldpi_9 = 0x7f070094;
        public static int btn_google_dark_pressed_mdpi_9 = 0x7f070095;
        public static int btn_google_dark_pressed_tvdpi_9 = 0x7f070096;
        public static int btn_google_dark_pressed_xhdpi_9 = 0x7f070097;
        public static int btn_google_dark_pressed_xxhdpi_9 = 0x7f070098;
        public static int btn_google_dark_pressed_xxxhdpi_9 = 0x7f070099;
        public static int btn_google_light_disabled_hdpi_9 = 0x7f07009a;
        public static int btn_google_light_disabled_ldpi_9 = 0x7f07009b;
        public static int btn_google_light_disabled_mdpi_9 = 0x7f07009c;
        public static int btn_google_light_disabled_tvdpi_9 = 0x7f07009d;
        public static int btn_google_light_disabled_xhdpi_9 = 0x7f07009e;
        public static int btn_google_light_disabled_xxhdpi_9 = 0x7f07009f;
        public static int btn_google_light_disabled_xxxhdpi_9 = 0x7f0700a0;
        public static int btn_google_light_focus_hdpi_9 = 0x7f0700a1;
        public static int btn_google_light_focus_ldpi_9 = 0x7f0700a2;
        public static int btn_google_light_focus_mdpi_9 = 0x7f0700a3;
        public static int btn_google_light_focus_tvdpi_9 = 0x7f0700a4;
        public static int btn_google_light_focus_xhdpi_9 = 0x7f0700a5;
        public static int btn_google_light_focus_xxhdpi_9 = 0x7f0700a6;
        public static int btn_google_light_focus_xxxhdpi_9 = 0x7f0700a7;
        public static int btn_google_light_normal_hdpi_9 = 0x7f0700a8;
        public static int btn_google_light_normal_ldpi_9 = 0x7f0700a9;
        public static int btn_google_light_normal_mdpi_9 = 0x7f0700aa;
        public static int btn_google_light_normal_tvdpi_9 = 0x7f0700ab;
        public static int btn_google_light_normal_xhdpi_9 = 0x7f0700ac;
        public static int btn_google_light_normal_xxhdpi_9 = 0x7f0700ad;
        public static int btn_google_light_normal_xxxhdpi_9 = 0x7f0700ae;
        public static int btn_google_light_pressed_hdpi_9 = 0x7f0700af;
        public static int btn_google_light_pressed_ldpi_9 = 0x7f0700b0;
        public static int btn_google_light_pressed_mdpi_9 = 0x7f0700b1;
        public static int btn_google_light_pressed_tvdpi_9 = 0x7f0700b2;
        public static int btn_google_light_pressed_xhdpi_9 = 0x7f0700b3;
        public static int btn_google_light_pressed_xxhdpi_9 = 0x7f0700b4;
        public static int btn_google_light_pressed_xxxhdpi_9 = 0x7f0700b5;
        public static int btn_google_signin_dark_disabled_hdpi_9 = 0x7f0700b6;
        public static int btn_google_signin_dark_disabled_ldpi_9 = 0x7f0700b7;
        public static int btn_google_signin_dark_disabled_mdpi_9 = 0x7f0700b8;
        public static int btn_google_signin_dark_disabled_tvdpi_9 = 0x7f0700b9;
        public static int btn_google_signin_dark_disabled_xhdpi_9 = 0x7f0700ba;
        public static int btn_google_signin_dark_disabled_xxhdpi_9 = 0x7f0700bb;
        public static int btn_google_signin_dark_disabled_xxxhdpi_9 = 0x7f0700bc;
        public static int btn_google_signin_dark_focus_hdpi_9 = 0x7f0700bd;
        public static int btn_google_signin_dark_focus_ldpi_9 = 0x7f0700be;
        public static int btn_google_signin_dark_focus_mdpi_9 = 0x7f0700bf;
        public static int btn_google_signin_dark_focus_tvdpi_9 = 0x7f0700c0;
        public static int btn_google_signin_dark_focus_xhdpi_9 = 0x7f0700c1;
        public static int btn_google_signin_dark_focus_xxhdpi_9 = 0x7f0700c2;
        public static int btn_google_signin_dark_focus_xxxhdpi_9 = 0x7f0700c3;
        public static int btn_google_signin_dark_normal_hdpi_9 = 0x7f0700c4;
        public static int btn_google_signin_dark_normal_ldpi_9 = 0x7f0700c5;
        public static int btn_google_signin_dark_normal_mdpi_9 = 0x7f0700c6;
        public static int btn_google_signin_dark_normal_tvdpi_9 = 0x7f0700c7;
        public static int btn_google_signin_dark_normal_xhdpi_9 = 0x7f0700c8;
        public static int btn_google_signin_dark_normal_xxhdpi_9 = 0x7f0700c9;
        public static int btn_google_signin_dark_normal_xxxhdpi_9 = 0x7f0700ca;
        public static int btn_google_signin_dark_pressed_hdpi_9 = 0x7f0700cb;
        public static int btn_google_signin_dark_pressed_ldpi_9 = 0x7f0700cc;
        public static int btn_google_signin_dark_pressed_mdpi_9 = 0x7f0700cd;
        public static int btn_google_signin_dark_pressed_tvdpi_9 = 0x7f0700ce;
        public static int btn_google_signin_dark_pressed_xhdpi_9 = 0x7f0700cf;
        public static int btn_google_signin_dark_pressed_xxhdpi_9 = 0x7f0700d0;
        public static int btn_google_signin_dark_pressed_xxxhdpi_9 = 0x7f0700d1;
        public static int btn_google_signin_light_disabled_hdpi_9 = 0x7f0700d2;
        public static int btn_google_signin_light_disabled_ldpi_9 = 0x7f0700d3;
        public static int btn_google_signin_light_disabled_mdpi_9 = 0x7f0700d4;
        public static int btn_google_signin_light_disabled_tvdpi_9 = 0x7f0700d5;
        public static int btn_google_signin_light_disabled_xhdpi_9 = 0x7f0700d6;
        public static int btn_google_signin_light_disabled_xxhdpi_9 = 0x7f0700d7;
        public static int btn_google_signin_light_disabled_xxxhdpi_9 = 0x7f0700d8;
        public static int btn_google_signin_light_focus_hdpi_9 = 0x7f0700d9;
        public static int btn_google_signin_light_focus_ldpi_9 = 0x7f0700da;
        public static int btn_google_signin_light_focus_mdpi_9 = 0x7f0700db;
        public static int btn_google_signin_light_focus_tvdpi_9 = 0x7f0700dc;
        public static int btn_google_signin_light_focus_xhdpi_9 = 0x7f0700dd;
        public static int btn_google_signin_light_focus_xxhdpi_9 = 0x7f0700de;
        public static int btn_google_signin_light_focus_xxxhdpi_9 = 0x7f0700df;
        public static int btn_google_signin_light_normal_hdpi_9 = 0x7f0700e0;
        public static int btn_google_signin_light_normal_ldpi_9 = 0x7f0700e1;
        public static int btn_google_signin_light_normal_mdpi_9 = 0x7f0700e2;
        public static int btn_google_signin_light_normal_tvdpi_9 = 0x7f0700e3;
        public static int btn_google_signin_light_normal_xhdpi_9 = 0x7f0700e4;
        public static int btn_google_signin_light_normal_xxhdpi_9 = 0x7f0700e5;
        public static int btn_google_signin_light_normal_xxxhdpi_9 = 0x7f0700e6;
        public static int btn_google_signin_light_pressed_hdpi_9 = 0x7f0700e7;
        public static int btn_google_signin_light_pressed_ldpi_9 = 0x7f0700e8;
        public static int btn_google_signin_light_pressed_mdpi_9 = 0x7f0700e9;
        public static int btn_google_signin_light_pressed_tvdpi_9 = 0x7f0700ea;
        public static int btn_google_signin_light_pressed_xhdpi_9 = 0x7f0700eb;
        public static int btn_google_signin_light_pressed_xxhdpi_9 = 0x7f0700ec;
        public static int btn_google_signin_light_pressed_xxxhdpi_9 = 0x7f0700ed;
        public static int btn_less = 0x7f0700ee;
        public static int btn_minus = 0x7f0700ef;
        public static int btn_more = 0x7f0700f0;
        public static int btn_plus = 0x7f0700f1;
        public static int gray = 0x7f0700fd;
        public static int green = 0x7f0700fe;
        public static int ic_mpp_add = 0x7f070107;
        public static int ic_mpp_connect = 0x7f070108;
        public static int ic_mpp_control = 0x7f070109;
        public static int ic_mpp_delete = 0x7f07010a;
        public static int ic_mpp_disconnect = 0x7f07010b;
        public static int ic_mpp_edit = 0x7f07010c;
        public static int ic_mpp_email = 0x7f07010d;
        public static int ic_mpp_help = 0x7f07010e;
        public static int ic_mpp_info = 0x7f07010f;
        public static int ic_mpp_mic_off = 0x7f070110;
        public static int ic_mpp_mic_on = 0x7f070111;
        public static int ic_mpp_off = 0x7f070112;
        public static int ic_mpp_on = 0x7f070113;
        public static int ic_mpp_onoff = 0x7f070114;
        public static int ic_mpp_pause = 0x7f070115;
        public static int ic_mpp_play = 0x7f070116;
        public static int ic_mpp_preferences = 0x7f070117;
        public static int ic_mpp_refresh = 0x7f070118;
        public static int ic_mpp_remotes = 0x7f070119;
        public static int ic_mpp_restart = 0x7f07011a;
        public static int ic_mpp_rules = 0x7f07011b;
        public static int ic_mpp_save = 0x7f07011c;
        public static int ic_mpp_search = 0x7f07011d;
        public static int ic_mpp_sensor = 0x7f07011e;
        public static int ic_mpp_time = 0x7f07011f;
        public static int ic_mpp_timed = 0x7f070120;
        public static int ic_mpp_toggle = 0x7f070121;
        public static int ic_mpp_users = 0x7f070122;
        public static int ic_mpp_viewlog = 0x7f070123;
        public static int ic_mpp_voice = 0x7f070124;
        public static int ic_mpp_web = 0x7f070125;
        public static int ic_mpp_wifi = 0x7f070126;
        public static int offline = 0x7f07017a;
        public static int purple = 0x7f07017d;
        public static int red = 0x7f07017e;
        public static int rounded = 0x7f07017f;
        public static int rounded_black = 0x7f070180;
        public static int rounded_blue = 0x7f070181;
        public static int rounded_gray = 0x7f070182;
        public static int rounded_green = 0x7f070183;
        public static int rounded_purple = 0x7f070184;
        public static int rounded_red = 0x7f070185;
        public static int rounded_white = 0x7f070186;
        public static int rounded_yellow = 0x7f070187;
        public static int square_black = 0x7f070189;
        public static int square_blue = 0x7f07018a;
        public static int square_gray = 0x7f07018b;
        public static int square_green = 0x7f07018c;
        public static int square_purple = 0x7f07018d;
        public static int square_red = 0x7f07018e;
        public static int square_white = 0x7f07018f;
        public static int square_yellow = 0x7f070190;
        public static int yellow = 0x7f070194;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 0x7f060051;
        public static int activity_vertical_margin = 0x7f060052;
        public static int fab_margin = 0x7f060092;
    }

    public static final class id {
        private id() {}

        public static int ScrollView1 = 0x7f08000d;
        public static int bodyText = 0x7f08005c;
        public static int busy = 0x7f08005f;
        public static int clearLog = 0x7f080071;
        public static int contentPanel = 0x7f08007e;
        public static int editName = 0x7f0800a6;
        public static int edit_layout = 0x7f0800a7;
        public static int emailLog = 0x7f0800ab;
        public static int infoLog = 0x7f0800e0;
        public static int lessButton = 0x7f0800f6;
        public static int list_activity = 0x7f0800fd;
        public static int listen = 0x7f0800ff;
        public static int methodSpinner = 0x7f080121;
        public static int moreButton = 0x7f08012a;
        public static int passwordText = 0x7f080164;
        public static int pauseLog = 0x7f080168;
        public static int progressText = 0x7f080170;
        public static int rockerButton = 0x7f08017f;
        public static int rockerOffButton = 0x7f080180;
        public static int rockerOnButton = 0x7f080181;
        public static int titleText = 0x7f0801f7;
        public static int toggleButton = 0x7f0801fa;
        public static int toolbar = 0x7f0801fb;
        public static int transitionBar = 0x7f0801ff;
        public static int transitionButtons = 0x7f080200;
        public static int transitionSlider = 0x7f080201;
        public static int urlText = 0x7f08020f;
        public static int userText = 0x7f080211;
        public static int voice_list = 0x7f080219;
    }

    public static final class layout {
        private layout() {}

        public static int action_editor = 0x7f0b001c;
        public static int http_request_editor = 0x7f0b0031;
        public static int list_activity = 0x7f0b0036;
        public static int mpp_button = 0x7f0b004c;
        public static int mpp_rocker = 0x7f0b004d;
        public static int transition_buttons = 0x7f0b007b;
        public static int transition_controls = 0x7f0b007c;
        public static int transition_slider_landscape = 0x7f0b007d;
        public static int transition_slider_portrait = 0x7f0b007e;
        public static int voice_activity_main = 0x7f0b007f;
        public static int voice_content_main = 0x7f0b0080;
    }

    public static final class menu {
        private menu() {}

        public static int activity_log = 0x7f0c0000;
        public static int voice_menu = 0x7f0c0003;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int button = 0x7f0d0000;
        public static int ic_launcher = 0x7f0d0001;
        public static int ic_mpp_alarm = 0x7f0d0002;
        public static int ic_mpp_battery = 0x7f0d0003;
        public static int ic_mpp_number = 0x7f0d0004;
        public static int mpp_ic_off = 0x7f0d0006;
        public static int mpp_ic_on = 0x7f0d0007;
    }

    public static final class string {
        private string() {}

        public static int acceptUnknownSsid = 0x7f10001f;
        public static int app_name = 0x7f100023;
        public static int connectionSSID = 0x7f10003c;
        public static int justWifi = 0x7f10006d;
        public static int onlyWhenCharging = 0x7f1000df;
        public static int privateKey = 0x7f1000ea;
        public static int publicKey = 0x7f1000eb;
        public static int secretKey = 0x7f1000f8;
        public static int welcome = 0x7f10011d;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f110009;
        public static int AppTheme_AppBarOverlay = 0x7f11000a;
        public static int AppTheme_NoActionBar = 0x7f11000b;
        public static int AppTheme_PopupOverlay = 0x7f11000c;
        public static int ControlDialog = 0x7f110120;
    }

    public static final class xml {
        private xml() {}

        public static int debug_path = 0x7f130001;
        public static int provider_paths = 0x7f130004;
    }
}
