/*
 * Each public static method passes its arguments unchanged to the same-named method in Signing,
 * DhExchange, CmpClient, RelayKeys or Ciphers and returns that result, so return values and error
 * codes are decided there.
 */
package stubs.core;

/**
 * The Java side of the native core stand-in: ks_native.c forwards each KSNative native method here,
 * to the static method of the same name and descriptor. Callers pass the output buffer first.
 */
public final class NativeCore {
    private NativeCore() {
    }

    public static int[] PKCS10CertReq(byte[] a0, int a1, byte[] a2, int a3, String a4, String a5, String a6, String a7, String a8, String a9, int a10) {
        return Signing.PKCS10CertReq(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
    }

    public static int checkSign(byte[] a0, int a1, byte[] a2, int a3) {
        return Signing.checkSign(a0, a1, a2, a3);
    }

    public static int pkcs1Verify(byte[] a0, int a1, byte[] a2, int a3, byte[] a4, int a5) {
        return Signing.pkcs1Verify(a0, a1, a2, a3, a4, a5);
    }

    public static int UCPIDRequestInfo(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte a5, byte[] a6, int a7) {
        return Signing.UCPIDRequestInfo(a0, a1, a2, a3, a4, a5, a6, a7);
    }

    public static int getDHPubKey(byte[] a0) {
        return DhExchange.getDHPubKey(a0);
    }

    public static int getDHK(byte[] a0, byte[] a1) {
        return DhExchange.getDHK(a0, a1);
    }

    public static int cmpIssueInit(String a0, String a1, byte[] a2, int a3, int a4, int a5) {
        return CmpClient.cmpIssueInit(a0, a1, a2, a3, a4, a5);
    }

    public static int cmpIssueInitBill(String a0, String a1, byte[] a2, int a3, int a4, int a5) {
        return CmpClient.cmpIssueInitBill(a0, a1, a2, a3, a4, a5);
    }

    public static int cmpIssue1(byte[] a0, int a1) {
        return CmpClient.cmpIssue1(a0, a1);
    }

    public static int cmpIssue2(byte[] a0, byte[] a1, int a2, int a3) {
        return CmpClient.cmpIssue2(a0, a1, a2, a3);
    }

    public static int cmpIssue3(byte[] a0, byte[] a1, int a2, int a3) {
        return CmpClient.cmpIssue3(a0, a1, a2, a3);
    }

    public static int cmpIssueFinal() {
        return CmpClient.cmpIssueFinal();
    }

    public static int cmpUpdateInit(byte[] a0, byte[] a1, byte[] a2, int a3, int a4) {
        return CmpClient.cmpUpdateInit(a0, a1, a2, a3, a4);
    }

    public static int cmpUpdateInitBill(byte[] a0, byte[] a1, byte[] a2, int a3, int a4) {
        return CmpClient.cmpUpdateInitBill(a0, a1, a2, a3, a4);
    }

    public static int cmpUpdate1(byte[] a0) {
        return CmpClient.cmpUpdate1(a0);
    }

    public static int cmpUpdate2(byte[] a0, byte[] a1, int a2) {
        return CmpClient.cmpUpdate2(a0, a1, a2);
    }

    public static int cmpUpdate3(byte[] a0, byte[] a1, int a2) {
        return CmpClient.cmpUpdate3(a0, a1, a2);
    }

    public static int cmpUpdateFinal() {
        return CmpClient.cmpUpdateFinal();
    }

    public static int cmpRevokeInit(int a0, byte[] a1, byte[] a2, byte[] a3, byte[] a4) {
        return CmpClient.cmpRevokeInit(a0, a1, a2, a3, a4);
    }

    public static int cmpRevoke1(byte[] a0) {
        return CmpClient.cmpRevoke1(a0);
    }

    public static int cmpRevoke2(byte[] a0) {
        return CmpClient.cmpRevoke2(a0);
    }

    public static void cmpRevokeFinal() {
        CmpClient.cmpRevokeFinal();
    }

    public static int cmpGetUserCert(byte[] a0) {
        return CmpClient.cmpGetUserCert(a0);
    }

    public static int cmpGetUserKey(byte[] a0) {
        return CmpClient.cmpGetUserKey(a0);
    }

    public static int cmpGetKmCert(byte[] a0) {
        return CmpClient.cmpGetKmCert(a0);
    }

    public static int cmpGetKmKey(byte[] a0) {
        return CmpClient.cmpGetKmKey(a0);
    }

    public static void cmpGetErrMsg(byte[] a0) {
        CmpClient.cmpGetErrMsg(a0);
    }

    public static int qrdecrypt(byte[] a0, byte[] a1, int a2) {
        return RelayKeys.qrdecrypt(a0, a1, a2);
    }

    public static int icrpcore(byte[] a0, byte[] a1, byte[] a2, byte[] a3, int a4) {
        return RelayKeys.icrpcore(a0, a1, a2, a3, a4);
    }

    public static int icrpcore2(byte[] a0, byte[] a1, byte[] a2, byte[] a3, int a4) {
        return RelayKeys.icrpcore2(a0, a1, a2, a3, a4);
    }

    public static int EnvIDNandRandom(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6) {
        return Signing.EnvIDNandRandom(a0, a1, a2, a3, a4, a5, a6);
    }

    public static int EnvIDNandRandomWhitoutIDN(byte[] a0, byte[] a1, int a2, byte[] a3, int a4) {
        return Signing.EnvIDNandRandomWhitoutIDN(a0, a1, a2, a3, a4);
    }

    public static int SHA1(byte[] a0, byte[] a1, int a2) {
        return Ciphers.SHA1(a0, a1, a2);
    }

    public static int SHA256(byte[] a0, byte[] a1, int a2) {
        return Ciphers.SHA256(a0, a1, a2);
    }

    public static int MD5(byte[] a0, byte[] a1, int a2) {
        return Ciphers.MD5(a0, a1, a2);
    }

    public static int KoscomBriefSign(byte[] a0, byte[] a1, byte[] a2, int a3) {
        return Signing.KoscomBriefSign(a0, a1, a2, a3);
    }

    public static int KoscomSign(byte[] a0, byte[] a1, byte[] a2, byte[] a3, int a4) {
        return Signing.KoscomSign(a0, a1, a2, a3, a4);
    }

    public static int BriefSign(byte[] a0, byte[] a1, byte[] a2, int a3) {
        return Signing.BriefSign(a0, a1, a2, a3);
    }

    public static int GpkiBriefSign(byte[] a0, byte[] a1, byte[] a2, byte[] a3, int a4) {
        return Signing.GpkiBriefSign(a0, a1, a2, a3, a4);
    }

    public static int CmsSign(byte[] a0, byte[] a1, byte[] a2, byte[] a3, int a4) {
        return Signing.CmsSign(a0, a1, a2, a3, a4);
    }

    public static int CmsSignWithSigningTime(byte[] a0, byte[] a1, byte[] a2, byte[] a3, byte[] a4, int a5) {
        return Signing.CmsSignWithSigningTime(a0, a1, a2, a3, a4, a5);
    }

    public static int CmsSignFile(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6, byte[] a7, int a8, byte[] a9, int a10, int a11) {
        return Signing.CmsSignFile(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11);
    }

    public static int SEEDCBCencrypt(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6) {
        return Ciphers.SEEDCBCencrypt(a0, a1, a2, a3, a4, a5, a6);
    }

    public static int SEEDCBCdecrypt(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6) {
        return Ciphers.SEEDCBCdecrypt(a0, a1, a2, a3, a4, a5, a6);
    }

    public static int AESencrypt(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6, byte a7) {
        return Ciphers.AESencrypt(a0, a1, a2, a3, a4, a5, a6, a7);
    }

    public static int AESdecrypt(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6, byte a7) {
        return Ciphers.AESdecrypt(a0, a1, a2, a3, a4, a5, a6, a7);
    }

    public static int TDESCBCdecrypt(byte[] a0, byte[] a1, int a2, byte[] a3, int a4, byte[] a5, int a6) {
        return Ciphers.TDESCBCdecrypt(a0, a1, a2, a3, a4, a5, a6);
    }

    public static int KSVerifyChain(byte[] a0, int a1, byte[] a2, int a3) {
        return Signing.KSVerifyChain(a0, a1, a2, a3);
    }
}
