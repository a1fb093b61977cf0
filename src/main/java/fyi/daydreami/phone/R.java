package fyi.daydreami.phone;

/** Resource ids for the app. */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int dd_window_bg = 2131165274;
        public static final int ic_launcher_background = 2131165281;
        public static final int ic_launcher_foreground = 2131165282;
        public static final int ic_stat_cloud = 2131165283;
        public static final int ic_stat_dreami = 2131165284;
        public static final int splash = 2131165299;

        private drawable() {
        }
    }

    public static final class color {
        public static final int ic_launcher_background = 2131034168;

        private color() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;
        public static final int ic_launcher_foreground = 2131492865;
        public static final int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131558428;
        public static final int custom_url_scheme = 2131558436;
        public static final int package_name = 2131558439;
        public static final int title_activity_main = 2131558442;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131623941;
        public static final int AppTheme_NoActionBar = 2131623942;
        public static final int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {
        }
    }

    public static final class xml {
        public static final int config = 2131755008;
        public static final int file_paths = 2131755009;
        public static final int network_security_config = 2131755010;

        private xml() {
        }
    }
}
