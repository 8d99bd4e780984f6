package com.selnenor.app;

/**
 * Global resource IDs.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int appicon = 0x7f040001;
        public static int homebg = 0x7f040002;
        public static int ic_block = 0x7f040003;
        public static int ic_comment = 0x7f04000a;
        public static int ic_copy = 0x7f04000b;
        public static int ic_like = 0x7f04000c;
        public static int ic_like_filled = 0x7f04000d;
        public static int ic_tab_forum = 0x7f04000e;
        public static int ic_tab_me = 0x7f04000f;
        public static int ic_tab_news = 0x7f040010;
        public static int ic_tab_plan = 0x7f040011;
        public static int ic_tab_weapon = 0x7f040012;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_DeltaCombat = 0x7f0a0008;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f0c0000;
    }
}
