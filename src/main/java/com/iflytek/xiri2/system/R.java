package com.iflytek.xiri2.system;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int update_dialog_buttons_height=0x7f05000c;
        public static final int update_dialog_buttons_marginbottom=0x7f05000d;
        public static final int update_dialog_buttons_marginleftright=0x7f05000e;
        public static final int update_dialog_buttons_margintop=0x7f05000f;
        public static final int update_dialog_buttons_textsize=0x7f050010;
        public static final int update_dialog_height=0x7f050001;
        public static final int update_dialog_info_height=0x7f050006;
        public static final int update_dialog_info_marginleftright=0x7f050007;
        public static final int update_dialog_info_margintop=0x7f050008;
        public static final int update_dialog_info_maxheight=0x7f05000a;
        public static final int update_dialog_info_spacingextra=0x7f050009;
        public static final int update_dialog_info_textsize=0x7f05000b;
        /**  更新日志布局 
         */
        public static final int update_dialog_tip_marginleft=0x7f050002;
        public static final int update_dialog_tip_margintop=0x7f050003;
        public static final int update_dialog_tip_versionname_marginleft=0x7f050004;
        public static final int update_dialog_tip_versionname_textsize=0x7f050005;
        public static final int update_dialog_width=0x7f050000;
        public static final int update_download_buttons_margintop=0x7f050014;
        /**  更新进度布局 
         */
        public static final int update_download_height=0x7f050012;
        public static final int update_download_info_margintop=0x7f050013;
        public static final int update_download_progress_height=0x7f050015;
        public static final int update_download_progress_marginleftright=0x7f050016;
        public static final int update_download_progress_margintop=0x7f050017;
        public static final int update_download_width=0x7f050011;
    }
    public static final class drawable {
        public static final int download_logo=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int icon_notification=0x7f020002;
        public static final int update_bg=0x7f020003;
        public static final int update_btnnomal=0x7f020004;
        public static final int update_btnpressed=0x7f020005;
        public static final int update_processbar=0x7f020006;
        public static final int update_selector=0x7f020007;
    }
    public static final class id {
        public static final int background=0x7f070004;
        public static final int downloadProg=0x7f070005;
        public static final int imageView1=0x7f070001;
        public static final int info=0x7f070003;
        public static final int linearLayout1=0x7f070000;
        public static final int versionName=0x7f070002;
    }
    public static final class layout {
        public static final int dialog_download=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class xml {
        public static final int system_accessibility=0x7f040000;
    }
}
