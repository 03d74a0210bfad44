package mpp.android;

public final class R
{
    private R()
    {
    }

    public static final class id
    {
        public static int bypass = 2131230818;
        public static int ch = 2131230825;
        public static int connect = 2131230843;
        public static int help = 2131230929;
        public static int hostAddress = 2131230935;
        public static int localLog = 2131230976;
        public static int loggingSwitch = 2131230977;
        public static int system = 2131231182;
        public static int tableRow1 = 2131231184;
        public static int tableRow2 = 2131231185;
        public static int textView1 = 2131231207;
        public static int textView2 = 2131231208;
        public static int textView3 = 2131231209;
        public static int timeSync = 2131231220;

        private id()
        {
        }
    }

    public static final class layout
    {
        public static int help = 2131427376;
        public static int welcome = 2131427457;

        private layout()
        {
        }
    }

    public static final class menu
    {
        public static int mainmenu = 2131558402;

        private menu()
        {
        }
    }

    public static final class string
    {
        public static int acceptClients = 2131755038;
        public static int app_name = 2131755043;
        public static int clientColumnCount = 2131755059;
        public static int clientDefinitions = 2131755060;
        public static int clientKeepAlive = 2131755062;
        public static int clientName = 2131755063;
        public static int clientRefresh = 2131755064;
        public static int clientTimeout = 2131755065;
        public static int dscActions = 2131755070;
        public static int dscRemoteActions = 2131755071;
        public static int emailActions = 2131755075;
        public static int emailAuth = 2131755076;
        public static int emailEnabled = 2131755077;
        public static int emailFrom = 2131755078;
        public static int emailHost = 2131755079;
        public static int emailNotifyArm = 2131755080;
        public static int emailNotifyDaily = 2131755081;
        public static int emailNotifyPower = 2131755082;
        public static int emailNotifyTrouble = 2131755083;
        public static int emailNotifyZones = 2131755084;
        public static int emailPassword = 2131755085;
        public static int emailPort = 2131755086;
        public static int emailRemoteActions = 2131755087;
        public static int emailSettings = 2131755088;
        public static int emailSocket = 2131755089;
        public static int emailStatus = 2131755090;
        public static int emailTest = 2131755091;
        public static int emailTitle = 2131755092;
        public static int emailTo = 2131755093;
        public static int emailUser = 2131755094;
        public static int enableActions = 2131755095;
        public static int enableUnsecured = 2131755096;
        public static int event_name = 2131755099;
        public static int gcmProjectNumber = 2131755106;
        public static int gcmServerApiKey = 2131755107;
        public static int hello_world = 2131755109;
        public static int hostAddress = 2131755112;
        public static int hostPort = 2131755113;
        public static int manageActions = 2131755139;
        public static int manageClients = 2131755140;
        public static int manageEmails = 2131755141;
        public static int manageSms = 2131755142;
        public static int maxSecurityLog = 2131755165;
        public static int menu_settings = 2131755166;
        public static int partitionNames = 2131755232;
        public static int password = 2131755233;
        public static int purchase = 2131755244;
        public static int retryFrequency = 2131755251;
        public static int securePort = 2131755257;
        public static int sendEvents = 2131755258;
        public static int serverAddress = 2131755259;
        public static int serverPort = 2131755260;
        public static int server_name = 2131755262;
        public static int servicePort = 2131755263;
        public static int smsActions = 2131755267;
        public static int smsEnabled = 2131755268;
        public static int smsNotifyArm = 2131755269;
        public static int smsNotifyDaily = 2131755270;
        public static int smsNotifyPower = 2131755271;
        public static int smsNotifyTrouble = 2131755272;
        public static int smsNotifyZones = 2131755273;
        public static int smsSettings = 2131755274;
        public static int smsStatus = 2131755275;
        public static int smsTest = 2131755276;
        public static int smsTitle = 2131755277;
        public static int smsTo = 2131755278;
        public static int subscriptionRequired = 2131755281;
        public static int title_activity_accept_client = 2131755283;
        public static int title_activity_dsc_action = 2131755284;
        public static int title_activity_dsc_actions = 2131755285;
        public static int title_activity_dsc_emails = 2131755286;
        public static int title_activity_dsc_sms = 2131755287;
        public static int title_activity_getting_started = 2131755288;
        public static int useWatchdog = 2131755291;
        public static int zoneNames = 2131755296;

        private string()
        {
        }
    }

    public static final class xml
    {
        public static int connection = 2131951616;
        public static int system = 2131951621;

        private xml()
        {
        }
    }
}
