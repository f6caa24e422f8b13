package ru.bravavia.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static int Theme_BravaVia = 0x7f0a000d;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;
        private xml() {}
    }
}
