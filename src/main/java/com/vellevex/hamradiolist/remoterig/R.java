package com.vellevex.hamradiolist.remoterig;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_remote = 2130837505;
        public static int mike_ve1ac_author = 2130837506;

        private drawable() {
        }
    }

    public static final class color {
        public static int remote_blue = 2130771968;
        public static int remote_navy = 2130771969;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2130903040;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2130968576;

        private style() {
        }
    }
}
