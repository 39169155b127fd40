package com.dralelia.radio;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7F0D0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F080000;
    }

    public static final class raw {
        private raw() {}
        public static int open_chime = 0x7F090001;
        public static int message_chime = 0x7F090000;
    }
}
