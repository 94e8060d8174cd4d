package com.torvirel.bridge;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int torvirel_bg = 0x7f050021;
        public static int torvirel_cream = 0x7f050022;
        public static int torvirel_error = 0x7f050023;
        public static int torvirel_error_dark = 0x7f050024;
        public static int torvirel_forest = 0x7f050025;
        public static int torvirel_forest_elevated = 0x7f050026;
        public static int torvirel_forest_surface = 0x7f050027;
        public static int torvirel_gold = 0x7f050028;
        public static int torvirel_green = 0x7f050029;
        public static int torvirel_green_bright = 0x7f05002a;
        public static int torvirel_green_container = 0x7f05002b;
        public static int torvirel_green_deep = 0x7f05002c;
        public static int torvirel_muted = 0x7f05002d;
        public static int torvirel_muted_dark = 0x7f05002e;
        public static int torvirel_on_dark = 0x7f05002f;
        public static int torvirel_on_green_container = 0x7f050030;
        public static int torvirel_surface_variant = 0x7f050031;
        public static int torvirel_text = 0x7f050032;
        public static int torvirel_white = 0x7f050033;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070090;
        public static int ic_launcher_foreground = 0x7f070091;
        public static int ic_notification = 0x7f070099;
    }

    public static final class id {
        private id() {}
        public static int btnAction = 0x7f08005d;
        public static int btnAdd = 0x7f08005e;
        public static int btnDashboard = 0x7f08005f;
        public static int btnSkip = 0x7f080060;
        public static int chipGroupCategories = 0x7f08006c;
        public static int textAmount = 0x7f08019d;
        public static int textAppName = 0x7f08019e;
        public static int textBank = 0x7f08019f;
        public static int textDescription = 0x7f0801a0;
        public static int textStatus = 0x7f0801a5;
        public static int webProgress = 0x7f0801cf;
        public static int webView = 0x7f0801d0;
    }

    public static final class layout {
        private layout() {}
        public static int activity_category_pick = 0x7f0b001c;
        public static int activity_dashboard = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int btn_add = 0x7f0f0024;
        public static int btn_connect = 0x7f0f0025;
        public static int btn_disconnect = 0x7f0f0026;
        public static int btn_open_dashboard = 0x7f0f0027;
        public static int btn_skip = 0x7f0f0028;
        public static int category_other = 0x7f0f0030;
        public static int notif_action_add = 0x7f0f00a5;
        public static int notif_action_dismiss = 0x7f0f00a6;
        public static int notif_added = 0x7f0f00a7;
        public static int notif_auth_expired = 0x7f0f00a8;
        public static int notif_categorizing = 0x7f0f00a9;
        public static int notif_channel_desc = 0x7f0f00aa;
        public static int notif_channel_id = 0x7f0f00ab;
        public static int notif_channel_name = 0x7f0f00ac;
        public static int notif_duplicate = 0x7f0f00ad;
        public static int notif_failed = 0x7f0f00ae;
        public static int permission_sms_rationale = 0x7f0f00b4;
        public static int status_active = 0x7f0f00bb;
        public static int status_inactive = 0x7f0f00bd;
    }

    public static final class style {
        private style() {}
        public static int Theme_Torvirel = 0x7f100221;
        public static int Theme_Torvirel_Dialog = 0x7f100222;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f120001;
    }
}
