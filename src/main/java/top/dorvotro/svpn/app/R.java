package top.dorvotro.svpn.app;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int tokenInput = 0x7f0801b6;
        public static int walletInput = 0x7f0801d3;
        public static int saveAuthBtn = 0x7f080159;
        public static int accessText = 0x7f08000f;
        public static int refreshAccessBtn = 0x7f080150;
        public static int sessionText = 0x7f080171;
        public static int loadNodesBtn = 0x7f0800dc;
        public static int nodesContainer = 0x7f080123;
        public static int connectBtn = 0x7f08006f;
        public static int disconnectBtn = 0x7f08008d;
        public static int openWebShellBtn = 0x7f08012b;
        public static int baseUrlInput = 0x7f080053;
        public static int statusText = 0x7f08018e;
        public static int logText = 0x7f0800de;
        public static int configOutput = 0x7f08006d;
        public static int copyConfigBtn = 0x7f080075;
        public static int webView = 0x7f0801d4;
        public static int hintText = 0x7f0800c0;
        public static int topTitle = 0x7f0801ba;
        public static int topBar = 0x7f0801b8;
        public static int loadingBar = 0x7f0800dd;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
        public static int activity_web_shell = 0x7f0b001d;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0e001c;
        public static int vpn_channel_name = 0x7f0e00a7;
        public static int vpn_notification_text = 0x7f0e00a8;
        public static int vpn_notification_title = 0x7f0e00a9;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SVPN = 0x7f0f0274;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f110000;
    }
}
