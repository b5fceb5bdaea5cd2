package ru.ok.tracer.base;

public final class R {

    private R() {
    }

    public static final class raw {

        public static int rootca_ssl_rsa2022 = 0x7f0e0001;

        private raw() {
        }
    }
}
