package com.sytenia.nia;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int spinner = 0x7f0801c1;

        private id() {
        }
    }

    public static final class layout {
        public static final int accounts_activity = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0f0032;

        private string() {
        }
    }
}
