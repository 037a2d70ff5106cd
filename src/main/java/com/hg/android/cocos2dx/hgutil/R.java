package com.hg.android.cocos2dx.hgutil;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f020024;
        public static final int land_moregames_button=0x7f020025;
        public static final int moregames_button=0x7f020026;
        public static final int offline_banner_fullsize=0x7f02002b;
        public static final int offline_banner_phone=0x7f02002c;
        public static final int offline_banner_tablet=0x7f02002d;
    }
    public static final class id {
        public static final int land_moregames_button=0x7f080001;
        public static final int moregames_button=0x7f080000;
        public static final int textField=0x7f08001f;
        public static final int layout=0x7f08001e;
        public static final int gl_surfaceview=0x7f080020;
    }
    public static final class integer {
        public static final int glview_fixed_size_mode=0x7f060000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int moregames_webview_activity_listener=0x7f070000;
        public static final int moregames_webview_game_activity_class=0x7f070001;
        public static final int moregames_webview_url_prefix=0x7f070002;
        public static final int moregames_webview_source_orientation=0x7f070003;
        public static final int moregames_webview_game_orientation=0x7f070004;
        public static final int xperiaplay_moregames_webview_activity_orientation=0x7f070005;
        public static final int contentprovider_authority=0x7f070006;
    }
    public static final class xml {
        public static final int file_paths=0x7f040000;
    }
}
