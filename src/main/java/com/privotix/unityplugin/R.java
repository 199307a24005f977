package com.privotix.unityplugin;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int fade_in = 0x7f01002d;
        public static int fade_out = 0x7f01002e;
        public static int fade_out_long = 0x7f01002f;
        public static int position_animation = 0x7f010034;
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 0x7f050046;
        public static int colorBlack = 0x7f050047;
        public static int colorPrimary = 0x7f050048;
        public static int colorPrimaryDark = 0x7f050049;
        public static int colorText = 0x7f05004a;
        public static int colorWhite = 0x7f05004b;
        public static int color_dialog_content = 0x7f05004c;
        public static int color_dialog_content_prompt = 0x7f05004d;
        public static int color_dialog_gray = 0x7f05004e;
        public static int color_dialog_title = 0x7f05004f;
        public static int color_type_help = 0x7f050050;
        public static int color_type_info = 0x7f050051;
        public static int color_type_success = 0x7f050052;
        public static int color_type_warning = 0x7f050053;
        public static int color_type_wrong = 0x7f050054;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int activity_horizontal_margin = 0x7f06004f;
        public static int activity_vertical_margin = 0x7f060050;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int blackgrad = 0x7f0700b3;
        public static int blackscreen = 0x7f0700b4;
        public static int dialog_bg = 0x7f0700ec;
        public static int label_black = 0x7f070107;
        public static int loadingpic00 = 0x7f070108;
        public static int loadingpic01 = 0x7f070109;
        public static int loadingpic02 = 0x7f07010a;
        public static int loadingpic03 = 0x7f07010b;
        public static int loadingpic04 = 0x7f07010c;
        public static int loadingpic05 = 0x7f07010d;
        public static int loadingpic_dot = 0x7f07010e;
        public static int logo = 0x7f07010f;
        public static int mainbg = 0x7f070118;
        public static int nextclose = 0x7f07015b;
        public static int progressbar = 0x7f070169;
        public static int progressbg = 0x7f07016a;
        public static int progressfront = 0x7f07016b;
        public static int sel_btn = 0x7f07016e;
        public static int sel_btn_help = 0x7f07016f;
        public static int sel_btn_info = 0x7f070170;
        public static int sel_btn_success = 0x7f070171;
        public static int sel_btn_warning = 0x7f070172;
        public static int sel_btn_wrong = 0x7f070173;
        public static int sel_def_gray = 0x7f070174;
        public static int sel_def_gray_left = 0x7f070175;
        public static int sel_def_gray_right = 0x7f070176;
        public static int shape_corners_bottom = 0x7f070177;
        public static int shape_corners_bottom_normal = 0x7f070178;
        public static int shape_left_bottom = 0x7f070179;
        public static int shape_left_bottom_normal = 0x7f07017a;
        public static int shape_right_bottom = 0x7f07017b;
        public static int shape_right_bottom_normal = 0x7f07017c;
        public static int shape_top = 0x7f07017d;
        public static int slogo = 0x7f07017e;
    }

    public static final class id {
        private id() {
        }

        public static int btnPositive = 0x7f090157;
        public static int extrator_parent = 0x7f090283;
        public static int llBtnGroup = 0x7f0903a9;
        public static int llTop = 0x7f0903aa;
        public static int loading = 0x7f0903ab;
        public static int logoIv = 0x7f0903ac;
        public static int my_relative_layout_id = 0x7f0903f5;
        public static int progress_bar = 0x7f090423;
        public static int progress_bar_label = 0x7f090424;
        public static int progress_number_label = 0x7f090427;
        public static int topLayout = 0x7f0904a3;
        public static int tvContent = 0x7f0904ae;
        public static int tvTitle = 0x7f0904af;
    }

    public static final class layout {
        private layout() {
        }

        public static int extrat_screen = 0x7f0c00a1;
        public static int layout_promptdialog = 0x7f0c00a4;
        public static int splash_screen = 0x7f0c00f6;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_help = 0x7f0e0002;
        public static int ic_info = 0x7f0e0003;
        public static int ic_success = 0x7f0e0007;
        public static int ic_wrong = 0x7f0e0008;
        public static int icon_warning = 0x7f0e0009;
    }

    public static final class string {
        private string() {
        }

        public static int SpaceTips = 0x7f110000;
        public static int action_settings = 0x7f11001c;
        public static int button_ok = 0x7f110092;
        public static int desc_img = 0x7f1100c5;
        public static int loading = 0x7f1100f3;
        public static int loading_up = 0x7f1100f4;
        public static int loading_up2 = 0x7f1100f5;
        public static int percent = 0x7f1101bb;
        public static int resource_unpack_finished_push = 0x7f1101bf;
    }

    public static final class style {
        private style() {
        }

        public static int GumihoActivityAnimation = 0x7f120116;
        public static int GumihoViewRenderActivityTheme = 0x7f120117;
        public static int RNTranslucentTheme = 0x7f120139;
        public static int ViewRenderActivityNoAnimation = 0x7f1202d3;
        public static int ViewRenderActivityTheme = 0x7f1202d4;
        public static int color_dialog = 0x7f12043e;
        public static int permission_TranslucentStyle = 0x7f12044b;
    }
}
