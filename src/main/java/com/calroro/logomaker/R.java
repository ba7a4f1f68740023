package com.calroro.logomaker;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f020004;
        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f040000;
        public static int launcher_art = 0x7f040007;
        public static int launcher_foreground = 0x7f040008;
        public static int payment_bpi = 0x7f040016;
        public static int payment_gcash = 0x7f040017;
        public static int payment_maya = 0x7f040018;
        public static int payment_paypal = 0x7f040019;
        public static int payment_wise = 0x7f04001a;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class raw {
        public static int update_certificate = 0x7f090000;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        public static int shared_outputs = 0x7f0d0001;
        private xml() {}
    }
}
