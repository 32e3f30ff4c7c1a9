package cytetro.circuit.activities;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int transition_alpha_in = 0x7f01001d;
        public static int transition_alpha_out = 0x7f01001e;
        public static int transition_translate_in = 0x7f01001f;
        public static int transition_translate_out = 0x7f010020;
    }

    public static final class color {
        private color() {}

        public static int colorAccent = 0x7f05002d;
        public static int colorPrimary = 0x7f05002e;
        public static int colorPrimaryDark = 0x7f05002f;
        public static int fond_chargement = 0x7f05004e;
        public static int white = 0x7f050091;
    }

    public static final class dimen {
        private dimen() {}

        public static int fab_margin = 0x7f060089;
    }

    public static final class drawable {
        private drawable() {}

        public static int back = 0x7f070057;
        public static int background_splash = 0x7f070058;
        public static int calque3 = 0x7f070061;
        public static int calque4 = 0x7f070062;
        public static int calque5 = 0x7f070063;
        public static int chargement = 0x7f070064;
        public static int ic_launcher = 0x7f070082;
        public static int ic_notif = 0x7f070086;
        public static int logo2 = 0x7f070087;
        public static int picto_info = 0x7f070097;
    }

    public static final class id {
        private id() {}

        public static int activity_main_webview = 0x7f080042;
        public static int boutonInfo = 0x7f080061;
        public static int btRetour = 0x7f080062;
        public static int camera = 0x7f080066;
        public static int chargement = 0x7f08006f;
        public static int conteneurRoot = 0x7f08007b;
        public static int drawer_layout = 0x7f0800a4;
        public static int graphicOverlay = 0x7f0800c5;
        public static int image = 0x7f0800d5;
        public static int imageView = 0x7f0800d6;
        public static int imageView2 = 0x7f0800d7;
        public static int imageView3 = 0x7f0800d8;
        public static int logo = 0x7f0800ee;
        public static int menuGauche = 0x7f0800f2;
        public static int overlay = 0x7f080109;
        public static int preview = 0x7f080119;
        public static int root = 0x7f080123;
        public static int topLayout = 0x7f080180;
        public static int webBrowser = 0x7f08019b;
        public static int webGauche = 0x7f08019c;
        public static int webMain = 0x7f08019d;
        public static int webModule = 0x7f08019e;
    }

    public static final class layout {
        private layout() {}

        public static int activity_camera = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int barcode_capture = 0x7f0b001e;
        public static int content_browser = 0x7f0b0023;
        public static int content_main = 0x7f0b0024;
        public static int content_module = 0x7f0b0025;
        public static int layout = 0x7f0b0035;
        public static int menu_gauche = 0x7f0b0036;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        public static int ic_notif = 0x7f0c0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;
        public static int auto_focus = 0x7f0d001e;
        public static int barcode_error = 0x7f0d001f;
        public static int barcode_failure = 0x7f0d0020;
        public static int barcode_header = 0x7f0d0021;
        public static int barcode_success = 0x7f0d0022;
        public static int default_web_client_id = 0x7f0d0038;
        public static int firebase_database_url = 0x7f0d003c;
        public static int gcm_defaultSenderId = 0x7f0d003d;
        public static int google_api_key = 0x7f0d003e;
        public static int google_app_id = 0x7f0d003f;
        public static int google_crash_reporting_api_key = 0x7f0d0040;
        public static int google_storage_bucket = 0x7f0d0041;
        public static int low_storage_error = 0x7f0d0043;
        public static int no_camera_permission = 0x7f0d0045;
        public static int ok = 0x7f0d0046;
        public static int path_prefix = 0x7f0d004c;
        public static int permission_camera_rationale = 0x7f0d004d;
        public static int project_id = 0x7f0d004e;
        public static int read_barcode = 0x7f0d004f;
        public static int title_activity_main = 0x7f0d0052;
        public static int title_activity_scanner = 0x7f0d0053;
        public static int use_flash = 0x7f0d0054;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0e0006;
        public static int AppTheme_AppBarOverlay = 0x7f0e0007;
        public static int AppTheme_NoActionBar = 0x7f0e0008;
        public static int AppTheme_PopupOverlay = 0x7f0e0009;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f100000;
    }
}
