package com.example.lyra.core.vega;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_lyra_logo = 0x7F04000B;
        public static int ic_vega_logo = 0x7F04000C;

        private drawable() {
        }
    }
}
