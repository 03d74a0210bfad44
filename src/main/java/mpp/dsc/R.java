package mpp.dsc;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2131034157;
        public static int colorPrimary = 2131034159;
        public static int colorPrimaryDark = 2131034160;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int fab_margin = 2131099794;
    }

    public static final class drawable {
        private drawable() {}

        public static int ambulance = 2131165303;
        public static int button = 2131165430;
        public static int fire = 2131165436;
        public static int home = 2131165439;
        public static int lock = 2131165484;
        public static int locked = 2131165485;
        public static int n_base = 2131165544;
        public static int n_gray = 2131165545;
        public static int n_green = 2131165546;
        public static int n_red = 2131165547;
        public static int n_yellow = 2131165548;
        public static int password = 2131165563;
        public static int police = 2131165564;
        public static int security = 2131165576;
    }

    public static final class id {
        private id() {}

        public static int LinearLayout1 = 2131230725;
        public static int ac = 2131230736;
        public static int ambulanceButton = 2131230795;
        public static int armed = 2131230799;
        public static int awayButton = 2131230806;
        public static int buttonsLayout = 2131230817;
        public static int bypass = 2131230818;
        public static int ch = 2131230825;
        public static int chimeButton = 2131230830;
        public static int commandSpinner = 2131230839;
        public static int commandValue = 2131230840;
        public static int delayString = 2131230860;
        public static int deviceWebButton = 2131230867;
        public static int emailButton = 2131230890;
        public static int eventString = 2131230897;
        public static int exitButton = 2131230898;
        public static int faqPageButton = 2131230903;
        public static int fireButton = 2131230908;
        public static int gtButton = 2131230927;
        public static int horizontalScrollView1 = 2131230934;
        public static int keypadAndZoneLayout = 2131230951;
        public static int keypadLayout0 = 2131230952;
        public static int keypadLayout1 = 2131230953;
        public static int keypadLayout2 = 2131230954;
        public static int keypadLayout3 = 2131230955;
        public static int keypadLayout4 = 2131230956;
        public static int keypad_ref = 2131230957;
        public static int ledNameRow = 2131230960;
        public static int ledRow = 2131230961;
        public static int ledStatusTable = 2131230962;
        public static int linearLayout5 = 2131230970;
        public static int linearLayout7 = 2131230971;
        public static int ltButton = 2131230978;
        public static int memory = 2131231004;
        public static int menu_settings = 2131231005;
        public static int message = 2131231006;
        public static int messageLayout = 2131231007;
        public static int messageLayout_ref = 2131231008;
        public static int navigationLayout = 2131231044;
        public static int noPartitions = 2131231053;
        public static int partitionHeader = 2131231070;
        public static int partitionName = 2131231071;
        public static int partitionStatus = 2131231072;
        public static int partitionsLayout = 2131231073;
        public static int partitionsTable = 2131231074;
        public static int passwordButton = 2131231075;
        public static int policeButton = 2131231084;
        public static int ready = 2131231093;
        public static int reasonText = 2131231094;
        public static int resetButton = 2131231096;
        public static int results = 2131231097;
        public static int scrollView1 = 2131231117;
        public static int scrollView2 = 2131231118;
        public static int security = 2131231144;
        public static int sendTestEventButton = 2131231148;
        public static int stayButton = 2131231177;
        public static int tableRow1 = 2131231184;
        public static int tableRow2 = 2131231185;
        public static int testButton = 2131231199;
        public static int textView1 = 2131231207;
        public static int textView2 = 2131231208;
        public static int trouble = 2131231242;
        public static int widgetRoot = 2131231258;
        public static int zone01 = 2131231264;
        public static int zone02 = 2131231265;
        public static int zone03 = 2131231266;
        public static int zone04 = 2131231267;
        public static int zone05 = 2131231268;
        public static int zone06 = 2131231269;
        public static int zone07 = 2131231270;
        public static int zone08 = 2131231271;
        public static int zone_leds_root = 2131231272;
        public static int zones = 2131231273;
        public static int zonesLayout = 2131231274;
    }

    public static final class layout {
        private layout() {}

        public static int activity_dsc_test = 2131427357;
        public static int activity_test = 2131427358;
        public static int alternate = 2131427359;
        public static int keypad = 2131427378;
        public static int keypad_new = 2131427379;
        public static int ledstatustable = 2131427380;
        public static int list = 2131427381;
        public static int main = 2131427388;
        public static int messagelayout = 2131427403;
        public static int partition_widget_row = 2131427444;
        public static int partitionstable = 2131427445;
        public static int select_command = 2131427446;
        public static int widget = 2131427458;
        public static int widget_leds = 2131427459;
        public static int zone_leds1 = 2131427460;
    }

    public static final class menu {
        private menu() {}

        public static int activity_test = 2131558401;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_mpp_refresh = 2131623941;
        public static int unlock = 2131623944;
    }

    public static final class string {
        private string() {}

        public static int EnvisalinkAddress = 2131755008;
        public static int EnvisalinkPassword = 2131755009;
        public static int EnvisalinkPort = 2131755010;
        public static int active = 2131755040;
        public static int alternateLayout = 2131755041;
        public static int app_name = 2131755043;
        public static int app_name_large = 2131755044;
        public static int chimeCommand = 2131755055;
        public static int chimeDefault = 2131755056;
        public static int chimeName = 2131755057;
        public static int clientId = 2131755061;
        public static int connectAnytime = 2131755066;
        public static int connectSSID = 2131755067;
        public static int defaultZones = 2131755069;
        public static int dscServer = 2131755072;
        public static int dscServerSetup = 2131755073;
        public static int dscTest = 2131755074;
        public static int exitCommand = 2131755100;
        public static int exitDefault = 2131755101;
        public static int exitName = 2131755102;
        public static int gt = 2131755108;
        public static int hello_world = 2131755109;
        public static int hideUnusedZones = 2131755110;
        public static int hostAddress = 2131755112;
        public static int hostPort = 2131755113;
        public static int idle = 2131755115;
        public static int landscapeColumnCount = 2131755118;
        public static int localPort = 2131755119;
        public static int localServer = 2131755120;
        public static int localhost = 2131755121;
        public static int logRecords = 2131755122;
        public static int lt = 2131755123;
        public static int menu_settings = 2131755166;
        public static int moreServerInfo = 2131755167;
        public static int noZones = 2131755230;
        public static int partitionNames = 2131755232;
        public static int password = 2131755233;
        public static int playAlarm = 2131755239;
        public static int playSounds = 2131755240;
        public static int portraitColumnCount = 2131755241;
        public static int recentlyOpened = 2131755245;
        public static int registrationStatus = 2131755246;
        public static int resetCommand = 2131755247;
        public static int resetDefault = 2131755248;
        public static int resetName = 2131755249;
        public static int resetRegistration = 2131755250;
        public static int serverSecurePort = 2131755261;
        public static int showPartitions = 2131755264;
        public static int sshSetup = 2131755279;
        public static int testConnection = 2131755282;
        public static int title_activity_test = 2131755289;
        public static int useDscServer = 2131755290;
        public static int verifyRegistration = 2131755292;
        public static int widgetCommandDefinitions = 2131755294;
        public static int widgetIcon = 2131755295;
        public static int zoneNames = 2131755296;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820553;
        public static int AppTheme_AppBarOverlay = 2131820554;
        public static int AppTheme_NoActionBar = 2131820555;
        public static int AppTheme_PopupOverlay = 2131820556;
        public static int KeypadButton = 2131820833;
        public static int KeypadButtonHorizontal = 2131820834;
        public static int KeypadButtonHorizontal2 = 2131820835;
        public static int KeypadButtonVertical = 2131820836;
    }

    public static final class xml {
        private xml() {}

        public static int dsc_widget = 2131951618;
        public static int dsc_widget_large = 2131951619;
    }
}
