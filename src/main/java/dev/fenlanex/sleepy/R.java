package dev.fenlanex.sleepy;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background=2131034168, sleepy_launcher_black=2131034198;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background=2131165280, ic_launcher_foreground=2131165281, sleepy_app_icon_art=2131165372, sleepy_widget_background=2131165373, splash=2131165374;
    }
    public static final class id {
        private id() {}
        public static int sleepy_widget_artist=2131230872, sleepy_widget_meta=2131230873, sleepy_widget_next=2131230874, sleepy_widget_previous=2131230875, sleepy_widget_title=2131230876, sleepy_widget_toggle=2131230877;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main=2131427356, sleepy_playback_widget=2131427388;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=2131492864, ic_launcher_foreground=2131492865, ic_launcher_round=2131492866, sleepy_app_icon=2131492867;
    }
    public static final class string {
        private string() {}
        public static int app_name=2131558428, custom_url_scheme=2131558436, package_name=2131558471, title_activity_main=2131558474, widget_idle=2131558475, widget_next=2131558476, widget_pause=2131558477, widget_play=2131558478, widget_previous=2131558479, widget_title=2131558480;
    }
    public static final class style {
        private style() {}
        public static int AppTheme=2131623941, AppTheme_NoActionBar=2131623942, AppTheme_NoActionBarLaunch=2131623943;
    }
    public static final class xml {
        private xml() {}
        public static int config=2131755008, file_paths=2131755009, sleepy_playback_widget=2131755010;
    }
}
