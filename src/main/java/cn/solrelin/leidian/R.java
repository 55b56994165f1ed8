package cn.solrelin.leidian;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int skip=0x7f020001;
    }
    public static final class id {
        public static final int webview=0x7f060000;
    }
    public static final class layout {
        public static final int myweb=0x7f030000;
    }
    public static final class raw {
        public static final int nb=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int quxiao=0x7f050004;
        public static final int queren=0x7f050003;
        public static final int quitgame_tishi=0x7f050002;
        public static final int quitgame_title=0x7f050001;
    }
}
