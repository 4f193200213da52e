package com.calberex.quick;

public final class R {
    public static final class drawable {
        public static final int qk_game_load01 = 2130837601;
        public static final int qk_game_load02 = 2130837602;
        public static final int qk_game_load03 = 2130837603;
        public static final int qk_game_load04 = 2130837604;
        public static final int qk_game_load05 = 2130837605;
        public static final int qk_game_load06 = 2130837606;
        public static final int qk_game_load07 = 2130837607;
        public static final int qk_game_load08 = 2130837608;
        public static final int qk_game_loadbg = 2130837609;
        public static final int qk_game_loading = 2130837610;
    }
    public static final class id {
        public static final int qk_img_loading = 2131493055;
    }
    public static final class layout {
        public static final int qk_game_view_loading = 2130903081;
    }
    public static final class style {
        public static final int qk_game_style_loading = 2131296604;
    }
}
