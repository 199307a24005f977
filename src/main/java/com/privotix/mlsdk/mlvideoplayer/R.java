package com.privotix.mlsdk.mlvideoplayer;

public final class R {

    private R() {}

    public static final class drawable {
        public static int gmvideo_fullscreen_progress_bg = 2131165421;

        public static int gmvideo_fullscreen_progress_fill = 2131165422;

        private drawable() {}
    }
}
