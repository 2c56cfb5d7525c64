package br.com.dravolix.app;

public final class R {

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class color {
        public static final int fundo = 0x7f010001;
        public static final int destaque = 0x7f010000;
    }

    public static final class style {
        public static final int Tema = 0x7f030000;
    }
}
