package com.galrabex.qrbox.kiosk;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int kiosk_equipment = 0x7f010000;
        public static int qrbox_icon = 0x7f010001;
    }

    public static final class xml {
        private xml() {}
        public static int kiosk_admin = 0x7f020000;
    }
}
