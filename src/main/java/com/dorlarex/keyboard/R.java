package com.dorlarex.keyboard;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f020000;
        public static int ic_launcher_mark = 0x7f020001;
    }

    // Debian's aapt always gives type 1 to attr, so the colours take type 7 (as in public.xml).
    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f070000;
        public static int ic_launcher_bg = 0x7f070001;
        public static int ic_launcher_ink = 0x7f070002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f040000;
        public static int subtype_en_us = 0x7f040001;
    }

    public static final class style {
        private style() {}

        public static int Theme_BookedKeyboard = 0x7f050000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_dark = 0x7f030001;
    }

    public static final class xml {
        private xml() {}

        public static int method = 0x7f060000;
    }
}
