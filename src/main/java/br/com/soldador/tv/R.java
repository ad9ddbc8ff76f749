package br.com.soldador.tv;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int banner = 0x7f040000;
        public static int icon = 0x7f040001;
        public static int telix_logo = 0x7f04000e;

        private drawable() {
        }
    }
}
