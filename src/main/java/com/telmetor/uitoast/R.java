package com.telmetor.uitoast;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int toast_fade_enter = 2130772015;
        public static final int toast_fade_exit = 2130772016;

        private anim() {
        }
    }

    public static final class color {
        public static final int colorPrimaryDark = 2131099749;
        public static final int colorToastBackgroundColor = 2131099750;
        public static final int colorToastTextColor = 2131099751;

        private color() {
        }
    }

    public static final class style {
        public static final int AnimationToast = 2131820552;

        private style() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755266;

        private string() {
        }
    }
}
