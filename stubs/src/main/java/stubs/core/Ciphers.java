package stubs.core;

final class Ciphers {
    private Ciphers() {
    }

    static int SHA1(byte[] a0, byte[] a1, int a2) {
        throw new UnsupportedOperationException("SHA1");
    }

    static int SHA256(byte[] a0, byte[] a1, int a2) {
        throw new UnsupportedOperationException("SHA256");
    }

    static int MD5(byte[] a0, byte[] a1, int a2) {
        throw new UnsupportedOperationException("MD5");
    }

    static int SEEDCBCencrypt(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6) {
        throw new UnsupportedOperationException("SEEDCBCencrypt");
    }

    static int SEEDCBCdecrypt(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6) {
        throw new UnsupportedOperationException("SEEDCBCdecrypt");
    }

    static int AESencrypt(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6, byte a7) {
        throw new UnsupportedOperationException("AESencrypt");
    }

    static int AESdecrypt(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6, byte a7) {
        throw new UnsupportedOperationException("AESdecrypt");
    }

    static int TDESCBCdecrypt(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6) {
        throw new UnsupportedOperationException("TDESCBCdecrypt");
    }
}
