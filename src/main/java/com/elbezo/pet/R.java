package com.elbezo.pet;

public final class R {
    private R() {}

    public static final class color {
        public static int accent_cyan  = 0x7f050019;
        public static int accent_lime  = 0x7f05001a;
        public static int bg_card      = 0x7f050023;
        public static int bg_obsidian  = 0x7f050024;
        public static int text_primary = 0x7f050307;
        public static int text_secondary = 0x7f050308;
        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_elbezo = 0x7f070098;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_service_desc  = 0x7f0f001b;
        public static int accessibility_service_label = 0x7f0f001c;
        public static int app_name                    = 0x7f0f001e;
        public static int fishing_crown            = 0x7f0f0036;
        public static int fishing_gold_rod         = 0x7f0f0037;
        public static int fishing_mode_auto        = 0x7f0f0038;
        public static int fishing_mode_manual      = 0x7f0f0039;
        public static int fishing_start            = 0x7f0f003a;
        public static int fishing_stop             = 0x7f0f003b;
        public static int fishing_title            = 0x7f0f003c;
        public static int fishing_typing_cast      = 0x7f0f003d;
        public static int treat_chicken            = 0x7f0f00b1;
        public static int treat_lobster            = 0x7f0f00b2;
        public static int treat_salmon             = 0x7f0f00b3;

        private string() {}
    }

    public static final class style {
        public static int Theme_ElbeZo = 0x7f100227;
        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f120000;
        private xml() {}
    }
}
