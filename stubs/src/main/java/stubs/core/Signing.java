package stubs.core;

final class Signing {
    private Signing() {
    }

    static int[] PKCS10CertReq(byte[] a0, int a1, byte[] a2, int a3, String a4, String a5, String a6, String a7, String a8, String a9, int a10) {
        throw new UnsupportedOperationException("PKCS10CertReq");
    }

    static int checkSign(byte[] a0, int a1, byte[] a2, int a3) {
        throw new UnsupportedOperationException("checkSign");
    }

    static int pkcs1Verify(byte[] a0, int a1, byte[] a2, int a3, byte[] a4, int a5) {
        throw new UnsupportedOperationException("pkcs1Verify");
    }

    static int UCPIDRequestInfo(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte a5, byte[] a6, int a7) {
        throw new UnsupportedOperationException("UCPIDRequestInfo");
    }

    static int EnvIDNandRandom(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6) {
        throw new UnsupportedOperationException("EnvIDNandRandom");
    }

    static int EnvIDNandRandomWhitoutIDN(byte[] a0, byte[] a1, int a2, byte[] a3, int a4) {
        throw new UnsupportedOperationException("EnvIDNandRandomWhitoutIDN");
    }

    static int KoscomBriefSign(byte[] a0, byte[] a1, byte[] a2, int a3) {
        throw new UnsupportedOperationException("KoscomBriefSign");
    }

    static int KoscomSign(byte[] a0, byte[] a1, byte[] a2, byte[] a3, int a4) {
        throw new UnsupportedOperationException("KoscomSign");
    }

    static int BriefSign(byte[] a0, byte[] a1, byte[] a2, int a3) {
        throw new UnsupportedOperationException("BriefSign");
    }

    static int GpkiBriefSign(byte[] a0, byte[] a1, byte[] a2, byte[] a3, int a4) {
        throw new UnsupportedOperationException("GpkiBriefSign");
    }

    static int CmsSign(byte[] a0, byte[] a1, byte[] a2, byte[] a3, int a4) {
        throw new UnsupportedOperationException("CmsSign");
    }

    static int CmsSignWithSigningTime(byte[] a0, byte[] a1, byte[] a2, byte[] a3, byte[] a4, int a5) {
        throw new UnsupportedOperationException("CmsSignWithSigningTime");
    }

    static int CmsSignFile(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6, byte[] a7, int a8, byte[] a9, int a10, int a11) {
        throw new UnsupportedOperationException("CmsSignFile");
    }

    static int KSVerifyChain(byte[] a0, int a1, byte[] a2, int a3) {
        throw new UnsupportedOperationException("KSVerifyChain");
    }
}
