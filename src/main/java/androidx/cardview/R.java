package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cardBackgroundColor;
        public static final int cardCornerRadius;
        public static final int cardElevation;
        public static final int cardMaxElevation;
        public static final int cardPreventCornerOverlap;
        public static final int cardUseCompatPadding;
        public static final int cardViewStyle;
        public static final int contentPadding;
        public static final int contentPaddingBottom;
        public static final int contentPaddingLeft;
        public static final int contentPaddingRight;
        public static final int contentPaddingTop;

        static {
            cardBackgroundColor = 2130968714;
            cardCornerRadius = 2130968715;
            cardElevation = 2130968716;
            cardMaxElevation = 2130968718;
            cardPreventCornerOverlap = 2130968719;
            cardUseCompatPadding = 2130968720;
            cardViewStyle = 2130968721;
            contentPadding = 2130968858;
            contentPaddingBottom = 2130968859;
            contentPaddingLeft = 2130968861;
            contentPaddingRight = 2130968862;
            contentPaddingTop = 2130968864;
        }

        private attr() {
        }
    }

    public static final class color {
        public static final int cardview_dark_background;
        public static final int cardview_light_background;
        public static final int cardview_shadow_end_color;
        public static final int cardview_shadow_start_color;

        static {
            cardview_dark_background = 2131099689;
            cardview_light_background = 2131099690;
            cardview_shadow_end_color = 2131099691;
            cardview_shadow_start_color = 2131099692;
        }

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow;
        public static final int cardview_default_elevation = 2131165270;
        public static final int cardview_default_radius = 2131165271;

        static {
            cardview_compat_inset_shadow = 2131165269;
        }

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 2131820562;
        public static final int CardView = 2131820819;
        public static final int CardView_Dark = 2131820820;
        public static final int CardView_Light = 2131820821;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CardView = {16843071, 16843072, 2130968714, 2130968715, 2130968716, 2130968718, 2130968719, 2130968720, 2130968858, 2130968859, 2130968861, 2130968862, 2130968864};
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;

        private styleable() {
        }
    }
}
