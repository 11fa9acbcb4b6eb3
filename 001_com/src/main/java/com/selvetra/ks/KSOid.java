/*
 * Holds fixed DER encodings as static byte arrays in the shapes the group comments mark. These are
 * whole AlgorithmIdentifier sequences with NULL parameters, OID tag-length-value triples and bare
 * OID content octets. One attribute prefix ends just before a 20-byte random that its user
 * appends. Nothing here is computed at run time. A constant's shape is fixed by how its user reads
 * it: some are matched byte for byte against parsed input, and others are copied into output as
 * they stand.
 */
package com.selvetra.ks;

/**
 * Object identifiers as DER bytes, in the encoding each caller compares or embeds.
 */
final class KSOid {
    /**
     * With the private constructor and the final class, only the static fields are left. Each user
     * shares the same array objects, because static final fixes the reference but not the bytes,
     * so these arrays are meant to be read and never written.
     */
    private KSOid() {
    }

    // Whole AlgorithmIdentifiers with NULL parameters: SEQUENCE { OID, NULL }
    // 1.2.840.113549.1.1.5
    static final byte[] SHA1WithRSAEncryption = {(byte) 0x30, (byte) 0x0D, (byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x01, (byte) 0x05, (byte) 0x05, (byte) 0x00};
    // 1.2.840.113549.1.1.11
    static final byte[] SHA256WithRSAEncryption = {(byte) 0x30, (byte) 0x0D, (byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x01, (byte) 0x0B, (byte) 0x05, (byte) 0x00};
    // 1.2.840.113549.1.1.4
    static final byte[] MD5WithRSAEncryption = {(byte) 0x30, (byte) 0x0D, (byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x01, (byte) 0x04, (byte) 0x05, (byte) 0x00};
    // 1.2.840.113549.1.1.1
    static final byte[] RSAEncryption = {(byte) 0x30, (byte) 0x0D, (byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x05, (byte) 0x00};
    // 1.3.14.3.2.26
    static final byte[] digestAlgorithmSha1 = {(byte) 0x30, (byte) 0x09, (byte) 0x06, (byte) 0x05, (byte) 0x2B, (byte) 0x0E, (byte) 0x03, (byte) 0x02, (byte) 0x1A, (byte) 0x05, (byte) 0x00};
    // 2.16.840.1.101.3.4.2.1
    static final byte[] digestAlgorithmSha2 = {(byte) 0x30, (byte) 0x0D, (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x01, (byte) 0x05, (byte) 0x00};

    // OID TLVs (tag, one-byte length, content): content types, name attributes, extensions
    // 1.2.840.113549.1.7.1
    static final byte[] pkcs7Data = {(byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x07, (byte) 0x01};
    // 1.2.840.113549.1.7.2
    static final byte[] pkcs7SignedData = {(byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x07, (byte) 0x02};
    // 1.2.840.113549.1.7.3
    static final byte[] pkcs7EnvelopedData = {(byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x07, (byte) 0x03};
    // 1.2.840.113549.1.7.4
    static final byte[] pkcs7SignedAndEnvelopedData = {(byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x07, (byte) 0x04};
    // 2.5.4.6
    static final byte[] country = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x06};
    // 2.5.4.10
    static final byte[] organizationName = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x0A};
    // 2.5.4.11
    static final byte[] organizationalUnit = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x0B};
    // 2.5.4.3
    static final byte[] commonName = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x03};
    // 2.5.4.5
    static final byte[] serialNumber = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x05};
    // 2.5.4.7
    static final byte[] localityName = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x07};
    // 2.5.4.8
    static final byte[] stateOrProvinceName = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x08};
    // 2.5.4.9
    static final byte[] streetAddress = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x09};
    // 2.5.4.46
    static final byte[] dnQualifier = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x04, (byte) 0x2E};
    // 0.9.2342.19200300.100.1.25
    static final byte[] domainComponent = {(byte) 0x06, (byte) 0x0A, (byte) 0x09, (byte) 0x92, (byte) 0x26, (byte) 0x89, (byte) 0x93, (byte) 0xF2, (byte) 0x2C, (byte) 0x64, (byte) 0x01, (byte) 0x19};
    // 1.2.840.113549.1.9.1
    static final byte[] emailAddress = {(byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x09, (byte) 0x01};
    // 2.5.29.35
    static final byte[] authorityKeyIdentifier = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x1D, (byte) 0x23};
    // 2.5.29.14
    static final byte[] subjectKeyIdentifier = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x1D, (byte) 0x0E};
    // 2.5.29.15
    static final byte[] keyUsage = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x1D, (byte) 0x0F};
    // 2.5.29.32
    static final byte[] certificatePolicies = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x1D, (byte) 0x20};
    // 2.5.29.17
    static final byte[] subjectAltName = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x1D, (byte) 0x11};
    // 2.5.29.18
    static final byte[] issuerAltName = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x1D, (byte) 0x12};
    // 2.5.29.31
    static final byte[] crlDistributionPoint = {(byte) 0x06, (byte) 0x03, (byte) 0x55, (byte) 0x1D, (byte) 0x1F};
    // 1.3.6.1.5.5.7.1.1
    static final byte[] authorityInfoAccess = {(byte) 0x06, (byte) 0x08, (byte) 0x2B, (byte) 0x06, (byte) 0x01, (byte) 0x05, (byte) 0x05, (byte) 0x07, (byte) 0x01, (byte) 0x01};

    // Key-file encryption schemes, OID TLVs; KSPkcs8 compares their content from byte 2.
    // pbes1WithSHA1AndARIA (id 20) and p12kdfWithSHA1AndSEED (id 12) have no value in the code;
    // these two are picked so that KSPkcs8's compare chains tell every scheme apart (the p12kdf
    // content extends pbeWithSHA1AndSEED1's, as its length check implies).
    // 1.2.410.200004.1.4
    static final byte[] pbeWithSHA1AndSEED = {(byte) 0x06, (byte) 0x08, (byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x01, (byte) 0x04};
    // 1.2.410.200004.1.15
    static final byte[] pbeWithSHA1AndSEED1 = {(byte) 0x06, (byte) 0x08, (byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x01, (byte) 0x0F};
    // 1.2.840.113549.1.5.13
    static final byte[] idPBES2 = {(byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x05, (byte) 0x0D};
    // 1.2.840.113549.1.5.12
    static final byte[] idPBKDF2 = {(byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x05, (byte) 0x0C};
    // 1.2.840.113549.3.7
    static final byte[] pbeWith3KeyTDES = {(byte) 0x06, (byte) 0x08, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x03, (byte) 0x07};
    // 1.2.410.200046.1.1.2
    static final byte[] pbeWithSHA1AndARIA = {(byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x6E, (byte) 0x01, (byte) 0x01, (byte) 0x02};
    // 1.2.410.200046.1.1.20
    static final byte[] pbes1WithSHA1AndARIA = {(byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x6E, (byte) 0x01, (byte) 0x01, (byte) 0x14};
    // 1.2.410.200004.1.15.12
    static final byte[] p12kdfWithSHA1AndSEED = {(byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x01, (byte) 0x0F, (byte) 0x0C};

    // OID content octets only: the KCDSA key algorithm and the certificate policies
    // 1.2.410.200004.1.1
    static final byte[] publickeyIDKCDSA = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x01, (byte) 0x01};
    // 1.2.410.200005.1.1.1
    static final byte[] PolicyYessignPersonal = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x45, (byte) 0x01, (byte) 0x01, (byte) 0x01};
    // 1.2.410.200005.1.1.4
    static final byte[] PolicyYessignBankInsur = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x45, (byte) 0x01, (byte) 0x01, (byte) 0x04};
    // 1.2.410.200005.1.1.6
    static final byte[] PolicyYessignLimitedUsage = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x45, (byte) 0x01, (byte) 0x01, (byte) 0x06};
    // 1.2.410.200005.1.1.6.2
    static final byte[] PolicyYessignCreditCard = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x45, (byte) 0x01, (byte) 0x01, (byte) 0x06, (byte) 0x02};
    // 1.2.410.200005.1.1.2
    static final byte[] PolicyYessignBankBiz = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x45, (byte) 0x01, (byte) 0x01, (byte) 0x02};
    // 1.2.410.200004.5.1.1.1
    static final byte[] PolicyDalroniaSpecialPerson = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x01};
    // 1.2.410.200004.5.1.1.5
    static final byte[] PolicyDalroniaPubPerson = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x05};
    // 1.2.410.200004.5.1.1.7
    static final byte[] PolicyDalroniaPubBiz = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x07};
    // 1.2.410.200004.5.1.1.9
    static final byte[] PolicyDalroniaBankInsur = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x09};
    // 1.2.410.200004.5.1.1.9.2
    static final byte[] PolicyDalroniaCreditCard = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x09, (byte) 0x02};
    // 1.2.410.200004.5.1.1.11
    static final byte[] PolicyDalroniaSilverPerson = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x01, (byte) 0x01, (byte) 0x0B};
    // 1.2.410.200004.5.2.1.1
    static final byte[] PolicySigngatePubBiz = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x02, (byte) 0x01, (byte) 0x01};
    // 1.2.410.200004.5.2.1.2
    static final byte[] PolicySigngatePubPerson = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x02, (byte) 0x01, (byte) 0x02};
    // 1.2.410.200004.5.2.1.7.1
    static final byte[] PolicySigngateBankPerson = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x02, (byte) 0x01, (byte) 0x07, (byte) 0x01};
    // 1.2.410.200004.5.2.1.6
    static final byte[] PolicySigngateBankLow = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x02, (byte) 0x01, (byte) 0x06};
    // 1.2.410.200004.5.2.1.7.3
    static final byte[] PolicySigngateCreditCard = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x02, (byte) 0x01, (byte) 0x07, (byte) 0x03};
    // 1.2.410.200004.5.4.1.1
    static final byte[] PolicyCrossCertPubPerson = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x04, (byte) 0x01, (byte) 0x01};
    // 1.2.410.200004.5.4.1.2
    static final byte[] PolicyCrossCertPubBiz = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x04, (byte) 0x01, (byte) 0x02};
    // 1.2.410.200004.5.4.1.3
    static final byte[] PolicyCrossCertPubServer = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x04, (byte) 0x01, (byte) 0x03};
    // 1.2.410.200004.5.4.1.101
    static final byte[] PolicyCrossCertLimitedBank = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x04, (byte) 0x01, (byte) 0x65};
    // 1.2.410.200004.5.4.1.102
    static final byte[] PolicyCrossCertLimitedStock = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x04, (byte) 0x01, (byte) 0x66};
    // 1.2.410.200004.5.4.1.104
    static final byte[] PolicyCrossCertLimitedClaim = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x04, (byte) 0x01, (byte) 0x68};
    // 1.2.410.200004.5.4.1.4
    static final byte[] PolicyCrossCertLimitedPerson = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x04, (byte) 0x01, (byte) 0x04};
    // 1.2.410.200004.5.4.1.5
    static final byte[] PolicyCrossCertLimitedBiz = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x05, (byte) 0x04, (byte) 0x01, (byte) 0x05};
    // 1.2.410.200012.1.1.1
    static final byte[] PolicyTradeSignPubPerson = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x4C, (byte) 0x01, (byte) 0x01, (byte) 0x01};
    // 1.2.410.200012.1.1.3
    static final byte[] PolicyTradeSignPubBiz = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x4C, (byte) 0x01, (byte) 0x01, (byte) 0x03};
    // 1.2.410.200012.1.1.5
    static final byte[] PolicyTradeSignPubServer = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x4C, (byte) 0x01, (byte) 0x01, (byte) 0x05};
    // 1.2.410.200012.1.1.101
    static final byte[] PolicyTradeSignLimitedBank = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x4C, (byte) 0x01, (byte) 0x01, (byte) 0x65};
    // 1.2.410.200012.1.1.103
    static final byte[] PolicyTradeSignLimitedStock = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x4C, (byte) 0x01, (byte) 0x01, (byte) 0x67};
    // 1.2.410.200012.1.1.105
    static final byte[] PolicyTradeSignLimitedCreditCard = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x4C, (byte) 0x01, (byte) 0x01, (byte) 0x69};
    // 1.2.410.200012.1.1.7
    static final byte[] PolicyTradeSignLimitedTradePerson = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x4C, (byte) 0x01, (byte) 0x01, (byte) 0x07};
    // 1.2.410.200012.1.1.9
    static final byte[] PolicyTradeSignLimitedTradeBiz = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x4C, (byte) 0x01, (byte) 0x01, (byte) 0x09};
    // 1.2.410.200012.1.1.11
    static final byte[] PolicyTradeSignLimitedTradeServer = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x4C, (byte) 0x01, (byte) 0x01, (byte) 0x0B};
    // 1.2.410.200012.1.1.13
    static final byte[] PolicyTradeSignSpecialPerson = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x4C, (byte) 0x01, (byte) 0x01, (byte) 0x0D};
    // 1.2.410.200012.1.1.15
    static final byte[] PolicyTradeSignSpecialBiz = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x4C, (byte) 0x01, (byte) 0x01, (byte) 0x0F};
    // 1.2.410.200012.1.1.17
    static final byte[] PolicyTradeSignSpecialServer = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x4C, (byte) 0x01, (byte) 0x01, (byte) 0x11};
    // 1.2.410.100001.2.2.1
    static final byte[] PolicyGpki = {(byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x86, (byte) 0x8D, (byte) 0x21, (byte) 0x02, (byte) 0x02, (byte) 0x01};

    // [0] IMPLICIT Attributes { SEQUENCE { randomNum 1.2.410.200004.10.1.1.3, SET { BIT STRING } } }
    // up to the unused-bits octet; the 20-byte VID random follows it.
    static final byte[] vidAttribute = {(byte) 0xA0, (byte) 0x27, (byte) 0x30, (byte) 0x25, (byte) 0x06, (byte) 0x0A, (byte) 0x2A, (byte) 0x83, (byte) 0x1A, (byte) 0x8C, (byte) 0x9A, (byte) 0x44, (byte) 0x0A, (byte) 0x01, (byte) 0x01, (byte) 0x03, (byte) 0x31, (byte) 0x17, (byte) 0x03, (byte) 0x15, (byte) 0x00};
}
