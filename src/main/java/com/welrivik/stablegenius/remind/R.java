package com.welrivik.stablegenius.remind;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_rally = 0x7f070077;
    }
}
