package com.dornevel.plugin.capacitorbluetoothserial;

public final class R {

    public static final class id {
        public static int webview = 0x7f080205;
        private id() {}
    }

    public static final class string {
        public static int my_string = 0x7f1000bc;
        private string() {}
    }

    public static final class layout {
        public static int bridge_layout_main = 0x7f0b001d;
        private layout() {}
    }

    private R() {}
}
