package stubs.core;

final class RelayKeys {
    private RelayKeys() {
    }

    static int qrdecrypt(byte[] a0, byte[] a1, int a2) {
        throw new UnsupportedOperationException("qrdecrypt");
    }

    static int icrpcore(byte[] a0, byte[] a1, byte[] a2, byte[] a3, int a4) {
        throw new UnsupportedOperationException("icrpcore");
    }

    static int icrpcore2(byte[] a0, byte[] a1, byte[] a2, byte[] a3, int a4) {
        throw new UnsupportedOperationException("icrpcore2");
    }
}
