package com.syrarix.app;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_bg = 2131165277;
        public static int ic_launcher_fg = 2131165278;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }
    public static final class style {
        private style() {}
        public static int Theme_SyraRix = 2131624202;
    }
}
