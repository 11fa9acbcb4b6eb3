package stubs.core;

final class DhExchange {
    private DhExchange() {
    }

    static int getDHPubKey(byte[] a0) {
        throw new UnsupportedOperationException("getDHPubKey");
    }

    static int getDHK(byte[] a0, byte[] a1) {
        throw new UnsupportedOperationException("getDHK");
    }
}
