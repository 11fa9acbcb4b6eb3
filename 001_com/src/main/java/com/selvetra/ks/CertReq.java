package com.selvetra.ks;

/**
 * Result of KSNative.pkcs10_CertReq: the DER PKCS#10 request and the new private key. Both fields
 * are static, so each call replaces the previous results.
 */
public class CertReq {
    public static byte[] CertRequest;
    public static byte[] Key;

    public CertReq() {
    }
}
