package com.github.branotia.barcodescanner;

public final class R {
    private R() {}

    public static final class color {
        public static final int contents_text = 2131099727;
        public static final int encode_view = 2131099753;
        public static final int possible_result_points = 2131099818;
        public static final int result_minor_text = 2131099830;
        public static final int result_points = 2131099831;
        public static final int result_text = 2131099832;
        public static final int result_view = 2131099833;
        public static final int status_text = 2131099840;
        public static final int transparent = 2131099850;
        public static final int viewfinder_laser = 2131099852;
        public static final int viewfinder_mask = 2131099853;
        private color() {}
    }
}
