package com.synotor.wmcrosspromotion;

public final class R {
    public static final class anim {
        public static final int dialog_modal_fade_in = 2130968593;
        public static final int dialog_modal_fade_out = 2130968594;
    }
    public static final class id {
        public static final int activity_main = 2131361826;
        public static final int closeButton = 2131361939;
        public static final int crossPromotionWebView = 2131361973;
    }
    public static final class layout {
        public static final int cp_popup_crosspromotion = 2131558458;
    }
    public static final class style {
        public static final int cp_imageButton = 2131755559;
        public static final int cp_modalDialogStyle = 2131755560;
        public static final int cp_modalDialogStyleMatchParent = 2131755561;
        public static final int cp_popupBackground = 2131755562;
    }
}
