package com.garvilia.ftrscanapiandroidhelper;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int app_name = 2131820643;
        public static final int hello = 2131820740;
    }

    public static final class layout {
        private layout() {}
        public static final int main = 2131558583;
    }

    public static final class id {
        private id() {}
        public static final int btnSave = 2131362007;
        public static final int btnScan = 2131362010;
        public static final int btnStop = 2131362011;
        public static final int cbFrame = 2131362083;
        public static final int cbInvertImage = 2131362084;
        public static final int cbLFD = 2131362085;
        public static final int cbNFIQ = 2131362086;
        public static final int cbUsbHostMode = 2131362087;
        public static final int imageFinger = 2131362481;
        public static final int linearLayout1 = 2131362610;
        public static final int linearLayout2 = 2131362611;
        public static final int tvMessage = 2131363331;
        public static final int tvScannerInfo = 2131363340;
    }

    public static final class drawable {
        private drawable() {}
        public static final int icon = 2131230945;
    }
}
