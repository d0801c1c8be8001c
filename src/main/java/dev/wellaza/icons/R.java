package dev.wellaza.icons;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }

        public static int ballszn_icon_court_bg = 2131099648;
        public static int ballszn_icon_fg = 2131099649;
        public static int ballszn_icon_gold_bg = 2131099650;
        public static int ballszn_icon_mono = 2131099651;
        public static int ballszn_icon_night_bg = 2131099652;
        public static int ballszn_icon_retro_bg = 2131099653;
        public static int ballszn_icon_royal_bg = 2131099654;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ballszn_icon_court = 2131361792;
        public static int ballszn_icon_gold = 2131361793;
        public static int ballszn_icon_night = 2131361794;
        public static int ballszn_icon_retro = 2131361795;
        public static int ballszn_icon_royal = 2131361796;
    }
}
