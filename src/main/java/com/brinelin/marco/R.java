package com.brinelin.marco;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        public static int marco_accent = 0x7f020005;
        public static int marco_bg = 0x7f020006;
        public static int marco_dim = 0x7f020007;
        public static int marco_surface = 0x7f020008;
        public static int marco_text = 0x7f020009;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_notification = 0x7f040008;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int listening_subtitle = 0x7f090010;
        public static int notif_channel_alarm = 0x7f09004c;
        public static int notif_channel_listening = 0x7f09004d;
        public static int notif_listening_text = 0x7f09004e;
        public static int notif_listening_title = 0x7f09004f;
        public static int notif_stop = 0x7f090050;
        public static int tagline = 0x7f09005a;

        private string() {}
    }

    public static final class style {
        public static int Theme_Marco = 0x7f0a000a;
        public static int Theme_Marco_Alarm = 0x7f0a000b;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;

        private xml() {}
    }
}
