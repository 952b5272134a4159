package com.vallevik.billscanner;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f080074;
        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f060045;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001e;
        private string() {}
    }

    public static final class style {
        public static int Theme_BillScanner = 0x7f0f010f;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f110000;
        public static int file_paths = 0x7f110001;
        private xml() {}
    }
}
