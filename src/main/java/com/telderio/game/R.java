package com.telderio.game;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e0023;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
    }
}
