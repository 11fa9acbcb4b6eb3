package stubs.core;

final class CmpClient {
    private CmpClient() {
    }

    static int cmpIssueInit(String a0, String a1, byte[] a2, int a3, int a4, int a5) {
        throw new UnsupportedOperationException("cmpIssueInit");
    }

    static int cmpIssueInitBill(String a0, String a1, byte[] a2, int a3, int a4, int a5) {
        throw new UnsupportedOperationException("cmpIssueInitBill");
    }

    static int cmpIssue1(byte[] a0, int a1) {
        throw new UnsupportedOperationException("cmpIssue1");
    }

    static int cmpIssue2(byte[] a0, byte[] a1, int a2, int a3) {
        throw new UnsupportedOperationException("cmpIssue2");
    }

    static int cmpIssue3(byte[] a0, byte[] a1, int a2, int a3) {
        throw new UnsupportedOperationException("cmpIssue3");
    }

    static int cmpIssueFinal() {
        throw new UnsupportedOperationException("cmpIssueFinal");
    }

    static int cmpUpdateInit(byte[] a0, byte[] a1, byte[] a2, int a3, int a4) {
        throw new UnsupportedOperationException("cmpUpdateInit");
    }

    static int cmpUpdateInitBill(byte[] a0, byte[] a1, byte[] a2, int a3, int a4) {
        throw new UnsupportedOperationException("cmpUpdateInitBill");
    }

    static int cmpUpdate1(byte[] a0) {
        throw new UnsupportedOperationException("cmpUpdate1");
    }

    static int cmpUpdate2(byte[] a0, byte[] a1, int a2) {
        throw new UnsupportedOperationException("cmpUpdate2");
    }

    static int cmpUpdate3(byte[] a0, byte[] a1, int a2) {
        throw new UnsupportedOperationException("cmpUpdate3");
    }

    static int cmpUpdateFinal() {
        throw new UnsupportedOperationException("cmpUpdateFinal");
    }

    static int cmpRevokeInit(int a0, byte[] a1, byte[] a2, byte[] a3, byte[] a4) {
        throw new UnsupportedOperationException("cmpRevokeInit");
    }

    static int cmpRevoke1(byte[] a0) {
        throw new UnsupportedOperationException("cmpRevoke1");
    }

    static int cmpRevoke2(byte[] a0) {
        throw new UnsupportedOperationException("cmpRevoke2");
    }

    static void cmpRevokeFinal() {
        throw new UnsupportedOperationException("cmpRevokeFinal");
    }

    static int cmpGetUserCert(byte[] a0) {
        throw new UnsupportedOperationException("cmpGetUserCert");
    }

    static int cmpGetUserKey(byte[] a0) {
        throw new UnsupportedOperationException("cmpGetUserKey");
    }

    static int cmpGetKmCert(byte[] a0) {
        throw new UnsupportedOperationException("cmpGetKmCert");
    }

    static int cmpGetKmKey(byte[] a0) {
        throw new UnsupportedOperationException("cmpGetKmKey");
    }

    static void cmpGetErrMsg(byte[] a0) {
        throw new UnsupportedOperationException("cmpGetErrMsg");
    }
}
