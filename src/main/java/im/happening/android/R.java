package im.happening.android;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int happening_bg_color = 0x7f030000;
    }
    public static final class drawable {
        public static final int app = 0x7f020000;
        public static final int background_splash = 0x7f020001;
        public static final int loading = 0x7f020002;
        public static final int notify = 0x7f020003;
    }
    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }
}
