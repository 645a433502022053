package pe.renrorex.paymonitor;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_button_danger = 2131165263;
        public static int bg_button_outline = 2131165264;
        public static int bg_button_primary = 2131165265;
        public static int bg_button_success = 2131165266;
        public static int bg_card = 2131165267;
        public static int bg_input = 2131165268;
        public static int bg_status = 2131165269;
        public static int ic_launcher = 2131165284;
        public static int ic_launcher_background = 2131165285;
        public static int ic_launcher_foreground = 2131165286;
        public static int ic_notification_pay = 2131165287;
        public static int payment_monitor = 2131165301;

        private drawable() {}
    }

    public static final class id {
        public static int buttonBind = 2131230785;
        public static int buttonCheckUpdate = 2131230786;
        public static int buttonNotificationAccess = 2131230787;
        public static int buttonStart = 2131230789;
        public static int buttonStop = 2131230790;
        public static int buttonTestListener = 2131230791;
        public static int buttonToggleToken = 2131230792;
        public static int inputCode = 2131230822;
        public static int inputPackages = 2131230823;
        public static int inputServerHost = 2131230824;
        public static int inputToken = 2131230825;
        public static int spinnerProtocol = 2131230869;
        public static int textLastEvent = 2131230894;
        public static int textStatus = 2131230897;
        public static int textVersion = 2131230898;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;

        private style() {}
    }
}
