package com.iflytek.xiri2.system;

public final class R {

    public static final class attr {
    }

    public static final class dimen {
        public static final int update_dialog_buttons_height=0x7f04000c;
        public static final int update_dialog_buttons_marginbottom=0x7f04000d;
        public static final int update_dialog_buttons_marginleftright=0x7f04000e;
        public static final int update_dialog_buttons_margintop=0x7f04000f;
        public static final int update_dialog_buttons_textsize=0x7f040010;
        public static final int update_dialog_height=0x7f040001;
        public static final int update_dialog_info_height=0x7f040006;
        public static final int update_dialog_info_marginleftright=0x7f040007;
        public static final int update_dialog_info_margintop=0x7f040008;
        public static final int update_dialog_info_maxheight=0x7f04000a;
        public static final int update_dialog_info_spacingextra=0x7f040009;
        public static final int update_dialog_info_textsize=0x7f04000b;
        public static final int update_dialog_tip_marginleft=0x7f040002;
        public static final int update_dialog_tip_margintop=0x7f040003;
        public static final int update_dialog_tip_versionname_marginleft=0x7f040004;
        public static final int update_dialog_tip_versionname_textsize=0x7f040005;
        public static final int update_dialog_width=0x7f040000;
        public static final int update_download_buttons_margintop=0x7f040014;
        public static final int update_download_height=0x7f040012;
        public static final int update_download_info_margintop=0x7f040013;
        public static final int update_download_progress_height=0x7f040015;
        public static final int update_download_progress_marginleftright=0x7f040016;
        public static final int update_download_progress_margintop=0x7f040017;
        public static final int update_download_width=0x7f040011;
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
        public static final int background=0x7f060004;
        public static final int downloadProg=0x7f060005;
        public static final int imageView1=0x7f060001;
        public static final int info=0x7f060003;
        public static final int linearLayout1=0x7f060000;
        public static final int versionName=0x7f060002;
    }

    public static final class layout {
        public static final int dialog_download=0x7f030000;
    }

    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
