package me.dm7.barcodescanner.zxing;

public final class R {
    public static final class color {
        public static final int viewfinder_border=0x7f070052;
        public static final int viewfinder_laser=0x7f070053;
        public static final int viewfinder_mask=0x7f070054;
    }
    public static final class id {
        public static final int camera_preview=0x7f080170;
        public static final int view_finder_view=0x7f080171;
    }
    public static final class integer {
        public static final int viewfinder_border_length=0x7f0a0007;
        public static final int viewfinder_border_width=0x7f0a0008;
    }
    public static final class layout {
        public static final int merge_camera_preview_view_finder=0x7f03009c;
    }
}
