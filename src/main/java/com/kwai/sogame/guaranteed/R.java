package com.kwai.sogame.guaranteed;

/**
 * 资源ID
 */
public final class R {
    public static final class xml {
        public static final int guaranteed_file_paths = 0x7f0d0002;
    }

    public static final class string {
        public static final int app_name = 0x7f0a001b;
        public static final int guaranteed_close_video = 0x7f0a004c;
        public static final int guaranteed_continue = 0x7f0a004d;
        public static final int guaranteed_download = 0x7f0a004e;
        public static final int guaranteed_install = 0x7f0a004f;
        public static final int guaranteed_network_tip = 0x7f0a0050;
        public static final int guaranteed_open = 0x7f0a0051;
    }

    public static final class layout {
        public static final int guaranteed_view_video = 0x7f080018;
    }

    public static final class id {
        public static final int bottom = 0x7f06001a;
        public static final int download_bt = 0x7f06002c;
        public static final int game_icon = 0x7f060034;
        public static final int iv_cover = 0x7f06003d;
        public static final int iv_voice = 0x7f06003e;
        public static final int play_time = 0x7f060118;
        public static final int tv_apk_desc = 0x7f0601d0;
        public static final int tv_apk_name = 0x7f0601d1;
        public static final int tv_close = 0x7f0601d2;
        public static final int video = 0x7f0601de;
    }

    public static final class drawable {
        public static final int guaranteed_bg_bt = 0x7f05002c;
        public static final int guaranteed_bg_download = 0x7f05002d;
        public static final int guaranteed_close_btn_bg = 0x7f05002e;
        public static final int guaranteed_pop_close = 0x7f05002f;
        public static final int guaranteed_time_down_btn_bg = 0x7f050030;
        public static final int guaranteed_voice_close = 0x7f050031;
        public static final int guaranteed_voice_open = 0x7f050032;
    }
}
