package world.youplanet.dev;

public final class R {
    private R() {}
    public static final class interpolator {
        private interpolator() {}
        public static int yp_splash_prism_ease = 0x7f0c0012;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0801a6;
        public static int ic_launcher_foreground = 0x7f0801a7;
        public static int ic_stat_yp = 0x7f0801b6;
        public static int splash_brand = 0x7f08020e;
        public static int splash_mark = 0x7f08020f;
        public static int splash_mark_animated = 0x7f080210;
        public static int yp_ic_backspace = 0x7f080217;
        public static int yp_ic_close = 0x7f080218;
        public static int yp_ic_crown = 0x7f080219;
        public static int yp_ic_lock = 0x7f08021a;
        public static int yp_ic_next = 0x7f08021b;
        public static int yp_ic_pause = 0x7f08021c;
        public static int yp_ic_play = 0x7f08021d;
        public static int yp_ic_smile = 0x7f08021e;
        public static int yp_ic_sparkles = 0x7f08021f;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0d001e;
    }
    public static final class xml {
        private xml() {}
        public static int config = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;
        public static int file_paths = 0x7f150002;
    }
    public static final class string {
        private string() {}
        public static int title_activity_main = 0x7f12012a;
        public static int app_name = 0x7f12001c;
        public static int notif_action_accept = 0x7f12010f;
        public static int notif_action_claim = 0x7f120110;
        public static int notif_action_decline = 0x7f120111;
        public static int notif_action_mark_read = 0x7f120112;
        public static int notif_action_reply = 0x7f120113;
        public static int notif_action_roll = 0x7f120114;
        public static int notif_you = 0x7f120115;
        public static int package_name = 0x7f120116;
        public static int custom_url_scheme = 0x7f120044;
        public static int default_web_client_id = 0x7f120045;
        public static int firebase_database_url = 0x7f120098;
        public static int gcm_defaultSenderId = 0x7f120099;
        public static int google_api_key = 0x7f12009a;
        public static int google_app_id = 0x7f12009b;
        public static int google_crash_reporting_api_key = 0x7f12009c;
        public static int google_storage_bucket = 0x7f12009d;
        public static int project_id = 0x7f12011c;
    }
    public static final class style {
        private style() {}
        public static int AppTheme_NoActionBar = 0x7f13000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f13000d;
        public static int AppTheme = 0x7f13000b;
    }
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f06008f;
        public static int yp_notification = 0x7f060405;
        public static int ypOrbitAtmosphere = 0x7f0603e9;
        public static int ypOrbitAtmosphereEdge = 0x7f0603ea;
        public static int ypOrbitAtmosphereMid = 0x7f0603eb;
        public static int ypOrbitPorcelain = 0x7f0603ec;
        public static int ypOrbitPrismBevel = 0x7f0603ed;
        public static int ypOrbitPrismBevelDeep = 0x7f0603ee;
        public static int ypOrbitPrismBevelLit = 0x7f0603ef;
        public static int ypOrbitPrismBevelTop = 0x7f0603f0;
        public static int ypOrbitPrismCore = 0x7f0603f1;
        public static int ypOrbitPrismCoreDeep = 0x7f0603f2;
        public static int ypOrbitPrismCoreLit = 0x7f0603f3;
        public static int ypOrbitPrismCoreShadow = 0x7f0603f4;
        public static int ypOrbitPrismFace = 0x7f0603f5;
        public static int ypOrbitPrismFaceMid = 0x7f0603f6;
        public static int ypOrbitPrismFaceShade = 0x7f0603f7;
        public static int ypOrbitPrismPearl = 0x7f0603f8;
        public static int ypOrbitPrismRim = 0x7f0603f9;
        public static int ypOrbitPrismRimEdge = 0x7f0603fa;
        public static int ypOrbitPrismRimHot = 0x7f0603fb;
        public static int ypOrbitPrismRimMid = 0x7f0603fc;
        public static int ypOrbitRibbonDepth = 0x7f0603fd;
        public static int ypOrbitRibbonLit = 0x7f0603fe;
        public static int ypOrbitRibbonTurn = 0x7f0603ff;
        public static int ypOrbitSeedCore = 0x7f060400;
        public static int ypOrbitSeedEdge = 0x7f060401;
        public static int ypOrbitSeedGold = 0x7f060402;
        public static int ypOrbitWhite = 0x7f060403;
        public static int ypSplashBg = 0x7f060404;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0f0001;
        public static int ic_launcher_foreground = 0x7f0f0002;
        public static int ic_launcher_monochrome = 0x7f0f0003;
        public static int ic_launcher_round = 0x7f0f0004;
    }
}
