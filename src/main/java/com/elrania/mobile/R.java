package com.elrania.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        public static int splash = 2131165314;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034179;
        public static int identity_nfc_accent = 2131034180;

        private color() {}
    }

    public static final class bool {
        public static int identity_nfc_supported = 2130968581;

        private bool() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int package_name = 2131624014;
        public static int title_activity_main = 2131624017;

        private string() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int IdentityNfcTheme = 2131689643;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }
}
