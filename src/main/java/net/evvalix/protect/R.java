package net.evvalix.protect;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_add = 0x7f080086;
        public static int ic_bell = 0x7f080088;
        public static int ic_check = 0x7f08008f;
        public static int ic_contacts = 0x7f080092;
        public static int ic_dot = 0x7f080093;
        public static int ic_flag = 0x7f080094;
        public static int ic_hangup = 0x7f080095;
        public static int ic_info = 0x7f080096;
        public static int ic_keypad = 0x7f080098;
        public static int ic_launcher_phone = 0x7f080099;
        public static int ic_lock = 0x7f08009a;
        public static int ic_merge = 0x7f08009e;
        public static int ic_mic_off = 0x7f08009f;
        public static int ic_pause = 0x7f0800a4;
        public static int ic_person = 0x7f0800a5;
        public static int ic_phone = 0x7f0800a6;
        public static int ic_settings = 0x7f0800a8;
        public static int ic_shield = 0x7f0800a9;
        public static int ic_shield_line = 0x7f0800aa;
        public static int ic_speaker = 0x7f0800ab;
        public static int ic_warning = 0x7f0800ac;

        private drawable() {}
    }

    public static final class font {
        public static int plusjakarta_bold = 0x7f090000;
        public static int plusjakarta_extrabold = 0x7f090001;
        public static int plusjakarta_regular = 0x7f090002;
        public static int plusjakarta_semibold = 0x7f090003;

        private font() {}
    }

    public static final class id {
        public static int btnAppSettings = 0x7f0a0058;
        public static int btnCheck = 0x7f0a0059;
        public static int btnDiag = 0x7f0a005a;
        public static int btnDialerRole = 0x7f0a005b;
        public static int btnOpenDialer = 0x7f0a005c;
        public static int btnOverlay = 0x7f0a005d;
        public static int btnPerms = 0x7f0a005e;
        public static int btnReport = 0x7f0a005f;
        public static int btnRole = 0x7f0a0060;
        public static int btnSend = 0x7f0a0061;
        public static int edtComment = 0x7f0a00a0;
        public static int edtNumber = 0x7f0a00a1;
        public static int edtReportNumber = 0x7f0a00a2;
        public static int spnCategory = 0x7f0a017f;
        public static int txtApi = 0x7f0a01c2;
        public static int txtDialer = 0x7f0a01c3;
        public static int txtOverlay = 0x7f0a01c4;
        public static int txtReportResult = 0x7f0a01c5;
        public static int txtResult = 0x7f0a01c6;
        public static int txtRole = 0x7f0a01c7;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        public static int activity_report = 0x7f0d001d;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int btn_app_settings = 0x7f100024;
        public static int btn_check = 0x7f100025;
        public static int btn_diag = 0x7f100026;
        public static int btn_dialer_role = 0x7f100027;
        public static int btn_open_dialer = 0x7f100028;
        public static int btn_overlay = 0x7f100029;
        public static int btn_perms = 0x7f10002a;
        public static int btn_report = 0x7f10002b;
        public static int btn_role = 0x7f10002c;
        public static int channel_name = 0x7f100034;
        public static int check_hint = 0x7f100038;
        public static int dialer_off = 0x7f10003a;
        public static int dialer_on = 0x7f10003b;
        public static int disclaimer = 0x7f10003c;
        public static int notif_report = 0x7f1000a9;
        public static int overlay_off = 0x7f1000aa;
        public static int overlay_on = 0x7f1000ab;
        public static int report_category = 0x7f1000b1;
        public static int report_comment = 0x7f1000b2;
        public static int report_number = 0x7f1000b3;
        public static int report_send = 0x7f1000b4;
        public static int report_title = 0x7f1000b5;
        public static int role_off = 0x7f1000b6;
        public static int role_on = 0x7f1000b7;

        private string() {}
    }

    public static final class style {
        public static int Theme_EvvalixProtect = 0x7f11020b;

        private style() {}
    }
}
