package com.welteren.GMVideoPlayer;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int white = 2131034806;
    }
}
