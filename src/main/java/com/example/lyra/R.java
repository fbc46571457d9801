package com.example.lyra;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7F040009;
        public static int ic_launcher_foreground = 0x7F04000A;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_round = 0x7F080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7F090003;
        public static int specie_day_ratio_title = 0x7F090004;
        public static int tri_ratio_jati_legend = 0x7F090005;
        public static int tri_ratio_threshold_legend = 0x7F090006;
        public static int specie_ratio_footer = 0x7F090007;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_LYRA = 0x7F0A0009;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7F0C0000;
        public static int data_extraction_rules = 0x7F0C0001;
        public static int file_paths = 0x7F0C0002;

        private xml() {
        }
    }
}
