package com.elroto.android;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int menu_id1=0x7f040000;
    }
    public static final class menu {
        public static final int menu=0x7f030000;
    }
}
