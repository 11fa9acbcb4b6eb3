/*
 * Builds and parses PKCS#7 messages as raw DER byte arrays. Signed, enveloped and
 * signed-and-enveloped data are built bottom-up: each method returns one encoded element, and its
 * caller concatenates these and wraps them with KSDer.SEQUENCE, SET or a context-specific tag.
 * Decoding exists only for enveloped data: each d-prefixed method takes an array and an offset,
 * checks one element and returns the bytes it consumed so the caller can advance. EncryptedKey and
 * ContentEncryptionAlgorithmIdentifier store a random content key and IV in fields that
 * EncryptedContent later reads, so both must be produced before any content is encrypted, and
 * decoding needs setPrivateKey first. The digest choice is a static flag shared by every instance.
 */
package com.selvetra.ks;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class KSPkcs7 implements Serializable{
	
	public KSDer der = new KSDer();
	
	static final int sha1 = 1;
	static final int sha2 = 2;
	
	/**
	 * Static, so a value set by one instance's password-based signing call or the KCP path also
	 * changes the digest identifier that every later instance writes in DigestAlgorithmIdentifiers
	 * and SignerInfo.
	 */
	static int algorithmFlag = sha2; // default sha2

	/**
	 * Non-zero makes SignedData embed the signer certificate under a [0] tag. The constructor sets
	 * it to 1, and AddCert and OmitCert switch it. SignedAndEnvelopedData does not read it.
	 */
	int mCertFlag;

	/**
	 * Content-encryption key, 16 bytes. EncryptedKey generates it when encoding, and dEncryptedKey
	 * recovers it when decoding. EncryptedContent and dEncryptedContent read it.
	 */
	private byte[] mKey;
	/**
	 * CBC IV, 16 bytes when generated. ContentEncryptionAlgorithmIdentifier sets it when encoding,
	 * and dContentEncryptionAlgorithmIdentifier sets it when decoding.
	 */
	private byte[] mIv;

	/**
	 * Unpadded plaintext left by dEncryptedContent, which dEncodeEnvelopedData returns.
	 */
	public byte[] mDecrypted;
	
	/**
	 * Key information recorded by the password-based encode paths from KSPkcs8Util and handed out
	 * by GetPrivateKeyInfo.
	 */
	KSPrivateKeyInfo mInfo;
	
	private byte[] mEncodeEnvelopedData;
	
	/**
	 * RSA key used to unwrap the content key. It stays null until setPrivateKey is called, and
	 * dEncryptedKey throws while it is null.
	 */
	private KSPkcs1PrivateKey mPrivateKey = null;
	
	public KSPkcs7(){
		mKey = null;
		mIv = null;
		mCertFlag = 1;
	}
	
	/**
	 * Must be called before dEncodeEnvelopedData, since unwrapping the content key needs this key.
	 */
	public void setPrivateKey(byte[] pKey) throws KSException{
		mPrivateKey = new KSPkcs1PrivateKey(pKey);
	}

	/**
	 * Decrypts the protected private key with the password, records its key info in mInfo, and
	 * picks the digest from the size of the certificate's public key. It then delegates to the
	 * three-argument overload with the decrypted key.
	 */
	public byte[] EncodeSingedData(byte[] src, byte[] cert, byte[] pKey,
			String password) throws KSException {
		byte[] pwd = null;
		// getBytes uses the platform default charset. A null password throws NullPointerException
		// here, before the KSException null checks below run.
		pwd = password.getBytes();

		if (src == null) {
			throw new KSException("src is null");
		}
		if (cert == null) {
			throw new KSException("cert is null");
		}

		if (pKey == null){
			throw new KSException("key is null");
		}	

		KSPkcs8Util p8 = new KSPkcs8Util();

		byte[] decryptedKey = p8.getDecryptedPrivateKey(pKey, pwd);
		mInfo = p8.getPrivateKeyInfo();
		
		KSX509 x509 = new KSX509();
		// Parsing the certificate fills subjectPublicKey, which the size test below reads.
		x509.CerificateStructure(cert);
		
		// Example: a subjectPublicKey of 270 bytes selects sha2, and one of 140 bytes or fewer
		// selects sha1. Because the flag is static, this choice stays in force for later calls on
		// other instances.
		if(x509.subjectPublicKey.length > 140){
			algorithmFlag = sha2;
		}else{
			algorithmFlag = sha1;
		}

		return EncodeSingedData(src, cert, decryptedKey);
	}

	/**
	 * Wraps SignedData as a ContentInfo: SEQUENCE of the signed-data type bytes and a [0] holding
	 * SignedData. KSOid constants are spliced in already encoded, here and throughout, so they are
	 * never wrapped again. pureKey must already be decrypted.
	 */
	public byte[] EncodeSingedData(byte[] src, byte[] cert, byte[] pureKey)
			throws KSException {
		byte[] contentType = KSOid.pkcs7SignedData;

		byte[] signedData = SignedData(src, cert, pureKey);
		byte[] content = KSDer.CONTEXTSPECIFIC(signedData,
				(byte) 0);
		byte[] total = new byte[contentType.length + content.length];
		System.arraycopy(contentType, 0, total, 0, contentType.length);
		System.arraycopy(content, 0, total, contentType.length, content.length);

		return KSDer.SEQUENCE(total);
	}

	/**
	 * Same ContentInfo wrapping, here for EnvelopedData. Each call generates a fresh content key
	 * and IV, overwriting mKey and mIv.
	 */
	public byte[] EncodeEnvelopedData(byte[] src, byte[] cert)
			throws KSException {
		if (src == null) {
			throw new KSException("src is null");
		}
		if (cert == null) {
			throw new KSException("cert is null");
		}
		
		byte[] contentType = KSOid.pkcs7EnvelopedData;
		
		byte[] envelopedData = EnvelopedData(src, cert);
		byte[] content = KSDer.CONTEXTSPECIFIC(envelopedData,
				(byte) 0);
		byte[] total = new byte[contentType.length + content.length];
		System.arraycopy(contentType, 0, total, 0, contentType.length);
		System.arraycopy(content, 0, total, contentType.length, content.length);
		
		return KSDer.SEQUENCE(total);
	}

	/**
	 * Walks the outer SEQUENCE header, the content type, the [0] header and then EnvelopedData,
	 * adding each step's consumed length to pos. The returned array is the mDecrypted field that
	 * dEncryptedContent fills, not a value computed here.
	 */
	public byte[] dEncodeEnvelopedData(byte[] EncodeEnvelopedData)
			throws KSException {
		KSDerType dt = null;
		int pos = 0;

		dt = KSDer.dSEQUENCE(EncodeEnvelopedData, pos);
		pos += dt.ret;

		pos += dContentType(EncodeEnvelopedData, pos);

		dt = KSDer.dCONTEXTSPECIFIC(EncodeEnvelopedData, pos);
		// Only tag number 0 is accepted; any other context-specific tag is rejected with this
		// message.
		if (dt.spec != 0) {
			throw new KSException("Tag is not constructed type");
		}
		pos += dt.ret;

		pos += dEnvelopedData(EncodeEnvelopedData, pos);

		return mDecrypted;
	}

	/**
	 * Accepts only the enveloped-data type, matched byte for byte against the encoded KSOid
	 * constant. It returns that constant's length as the consumed count.
	 */
	public int dContentType(byte[] contentType, int inOff) throws KSException {
		KSDerType dt = null;
		int pos = inOff;

		int ret = KSDer.byteCompare(contentType, pos,
				KSOid.pkcs7EnvelopedData, 0, KSOid.pkcs7EnvelopedData.length);
		if (ret != 0) {
			throw new KSException("Content type is not match");
		}

		pos += KSOid.pkcs7EnvelopedData.length;
		
		return pos - inOff;
	}

	/**
	 * Follows the encoder's order: version 0, recipient infos, then encrypted content info.
	 * Recipient infos must come first because they recover mKey, which content decryption needs.
	 */
	public int dEnvelopedData(byte[] envelopedData, int inOff)
			throws KSException {
		KSDerType dt = null;
		int pos = inOff;

		dt = KSDer.dSEQUENCE(envelopedData, pos);
		pos += dt.ret;

		pos += dVersion(envelopedData, pos, 0);
		pos += dRecipientInfos(envelopedData, pos);
		pos += dEncryptedContentInfo(envelopedData, pos);

		return pos - inOff;
	}

	/**
	 * Fields go in the order version 1, digest algorithms, content info, optional certificate,
	 * signer infos. The lengths are summed first so that one array receives every part in
	 * sequence.
	 */
	public byte[] SignedData(byte[] src, byte[] cert, byte[] dKey)
			throws KSException {
		int pos = 0;
		int cLen = 0;
		byte[] certificates = null;

		byte[] version = Version();
		byte[] digestAlgorithms = DigestAlgorithmIdentifiers();
		byte[] contentInfo = ContentInfo(src);

		// After OmitCert, cLen stays 0, so the total length and the copy below both leave out the
		// certificate.
		if (mCertFlag != 0) {
			certificates = KSDer.CONTEXTSPECIFIC(cert, (byte) 0);
			cLen = certificates.length;
		}

		byte[] signerInfos = SignerInfos(src, cert, dKey);

		int totLen = version.length + digestAlgorithms.length
				+ contentInfo.length + cLen + signerInfos.length;
		
		byte[] total = new byte[totLen];

		System.arraycopy(version, 0, total, pos, version.length);
		pos += version.length;

		System.arraycopy(digestAlgorithms, 0, total, pos,
				digestAlgorithms.length);
		pos += digestAlgorithms.length;

		System.arraycopy(contentInfo, 0, total, pos, contentInfo.length);
		pos += contentInfo.length;

		if (cLen != 0) {
			System.arraycopy(certificates, 0, total, pos, certificates.length);
			pos += cLen;
		}

		System.arraycopy(signerInfos, 0, total, pos, signerInfos.length);
		pos += signerInfos.length;

		return KSDer.SEQUENCE(total);
	}

	public byte[] Version() {
		return Version(1);
	}

	/**
	 * Encodes a DER INTEGER with a single content byte: tag 0x02, length 0x01, then the value.
	 * Version(1) gives 02 01 01. Only the low eight bits of ver are kept.
	 */
	public byte[] Version(int ver) {
		byte[] version = new byte[3];
		version[0] = (byte) 0x02;
		version[1] = (byte) 0x01;
		version[2] = (byte) ver;

		return version;
	}

	/**
	 * Rejects any other value. For example, enveloped data carrying version 1 where 0 is expected
	 * throws "Invalid version".
	 */
	public int dVersion(byte[] in, int inOff, int ver) throws KSException {
		KSDerType dt = null;
		int pos = inOff;

		dt = KSDer.dINTEGER(in, pos);
		
		if (dt.num != ver) {
			throw new KSException("Invalid version");
		}
		
		pos += dt.ret;

		return pos - inOff;
	}

	/**
	 * Skips an INTEGER without checking its value.
	 */
	public int dVersion(byte[] in, int inOff) throws KSException {
		KSDerType dt = null;
		int pos = inOff;

		dt = KSDer.dINTEGER(in, pos);
		
		pos += dt.ret;
		
		return pos - inOff;
	}
	
	/**
	 * Returns the INTEGER's value rather than a consumed length, and does not advance any
	 * position.
	 */
	public int getVersion(byte[] in, int inOff) throws KSException {
		KSDerType dt = null;
		int pos = inOff;

		dt = KSDer.dINTEGER(in, pos);

		return dt.num;
	}

	/**
	 * Builds the SET by hand with tag 0x31 and a one-byte short-form length, so the identifier
	 * block must be under 128 bytes. It holds the single algorithm chosen by the static flag.
	 */
	public byte[] DigestAlgorithmIdentifiers() {
		byte[] oid = null;
		if(algorithmFlag == sha2) {
			oid = KSOid.digestAlgorithmSha2;
		}
		else {
			oid = KSOid.digestAlgorithmSha1;
		}
		
		byte[] dId = new byte[oid.length + 2];
		dId[0] = 0x31;
		dId[1] = (byte) oid.length;
		System.arraycopy(oid, 0, dId, 2, oid.length);

		return dId;
	}

	/**
	 * Embeds the content itself as an OCTET STRING under [0] with the data type, so the signed
	 * message carries its payload.
	 */
	public byte[] ContentInfo(byte[] src) {
		byte[] oid = KSOid.pkcs7Data;
		byte[] os = KSDer.OCTETSTRING(src);
		byte[] cs = KSDer.CONTEXTSPECIFIC(os, (byte) 0);
		byte[] total = new byte[oid.length + cs.length];

		System.arraycopy(oid, 0, total, 0, oid.length);
		System.arraycopy(cs, 0, total, oid.length, cs.length);

		return KSDer.SEQUENCE(total);
	}
	/**
	 * A SET holding exactly one SignerInfo.
	 */
	public byte[] SignerInfos(byte[] src, byte[] cert, byte[] dKey)
			throws KSException {
		return KSDer.SET(SignerInfo(src, cert, dKey));
	}

	/**
	 * Carries no authenticated attributes: EncryptedDigest signs src directly. The digest
	 * identifier follows the static algorithmFlag.
	 */
	public byte[] SignerInfo(byte[] src, byte[] cert, byte[] dKey)
			throws KSException {
		byte[] version = Version();
		byte[] issuerAndSerialNumber = IssuerAndSerialNumber(cert);
		byte[] digestAlgorithm = null;
			
		if(algorithmFlag == sha2) {
			digestAlgorithm = KSOid.digestAlgorithmSha2;
		}
		else {
			digestAlgorithm = KSOid.digestAlgorithmSha1;
		}
		byte[] digestEncryptionAlgorithm = KSOid.RSAEncryption;
		byte[] encryptedDigest = EncryptedDigest(src, dKey);
		int pos = 0;

		int totLen = version.length + issuerAndSerialNumber.length
				+ digestAlgorithm.length + digestEncryptionAlgorithm.length
				+ encryptedDigest.length;
		byte[] total = new byte[totLen];

		System.arraycopy(version, 0, total, pos, version.length);
		pos += version.length;

		System.arraycopy(issuerAndSerialNumber, 0, total, pos,
				issuerAndSerialNumber.length);
		pos += issuerAndSerialNumber.length;

		System.arraycopy(digestAlgorithm, 0, total, pos, digestAlgorithm.length);
		pos += digestAlgorithm.length;

		System.arraycopy(digestEncryptionAlgorithm, 0, total, pos,
				digestEncryptionAlgorithm.length);
		pos += digestEncryptionAlgorithm.length;

		System.arraycopy(encryptedDigest, 0, total, pos, encryptedDigest.length);
		pos += encryptedDigest.length;

		return KSDer.SEQUENCE(total);
	}

	/**
	 * Takes the issuer name and serial number as KSX509Util encodes them and puts them in a
	 * SEQUENCE. This same element identifies both signers and recipients.
	 */
	public byte[] IssuerAndSerialNumber(byte[] cert) throws KSException {
		KSX509Util x509 = new KSX509Util(cert);
		byte[] issuer = x509.getIssuerDer();
		byte[] serial = x509.getSerialNumberDer();

		int pos = 0;

		byte[] total = new byte[issuer.length + serial.length];

		System.arraycopy(issuer, 0, total, pos, issuer.length);
		pos += issuer.length;

		System.arraycopy(serial, 0, total, pos, serial.length);
		pos += serial.length;

		return KSDer.SEQUENCE(total);
	}

	/**
	 * Advances past the header and then past the content length, skipping the whole element
	 * without comparing it to any certificate.
	 */
	public int dIssuerAndSerialNumber(byte[] in, int inOff) throws KSException {
		KSDerType dt = null;
		int pos = inOff;

		dt = KSDer.dSEQUENCE(in, pos);
		pos += dt.ret;

		byte[] tmp = new byte[dt.len];
		System.arraycopy(in, pos, tmp, 0, dt.len);
		pos += dt.len;

		return pos - inOff;
	}

	/**
	 * Produces an RSASSA-PKCS1-v1_5 signature over src with dKey parsed as a PKCS#1 key, wrapped
	 * as an OCTET STRING.
	 */
	public byte[] EncryptedDigest(byte[] src, byte[] dKey) throws KSException {
		KSPkcs1PrivateKey priKey = new KSPkcs1PrivateKey(dKey);

		KSPkcs1 p1 = new KSPkcs1();
		byte[] s = p1.RsassaPkcs1V15Sign(priKey, src);

		return KSDer.OCTETSTRING(s);
	}

	/**
	 * RecipientInfos is built before EncryptedContentInfo because it generates the mKey that the
	 * content is encrypted with. Swapping the two would encrypt with a null or stale key.
	 */
	public byte[] EnvelopedData(byte[] src, byte[] cert) throws KSException {
		byte[] version = Version(0);
		byte[] recipientInfos = RecipientInfos(cert);
		byte[] encryptedContentInfo = EncryptedContentInfo(src);
		
		int pos = 0;
		
		int totLen = version.length + recipientInfos.length + encryptedContentInfo.length;
		byte[] total = new byte[totLen];

		System.arraycopy(version, 0, total, pos, version.length);
		pos += version.length;

		System.arraycopy(recipientInfos, 0, total, pos, recipientInfos.length);
		pos += recipientInfos.length;

		System.arraycopy(encryptedContentInfo, 0, total, pos, encryptedContentInfo.length);
		pos += encryptedContentInfo.length;

		return KSDer.SEQUENCE(total);
	}

	public byte[] RecipientInfos(byte[] cert) throws KSException {
		return KSDer.SET(RecipientInfo(cert));
	}

	/**
	 * Reads exactly one RecipientInfo after the SET header; any further recipients are not read.
	 */
	public int dRecipientInfos(byte[] recipientInfos, int inOff)
			throws KSException {
		KSDerType dt = null;
		int pos = inOff;

		dt = KSDer.dSET(recipientInfos, pos);
		pos += dt.ret;

		pos += dRecipientInfo(recipientInfos, pos);

		return pos - inOff;
	}

	/**
	 * Contains version 0, the recipient certificate's issuer and serial, the RSA encryption
	 * identifier, and the wrapped content key.
	 */
	public byte[] RecipientInfo(byte[] cert) throws KSException {
		byte[] version = Version(0);
		byte[] issuerAndSerialNumber = IssuerAndSerialNumber(cert);
		byte[] keyEncryptionAlgorithm = KSOid.RSAEncryption;
		byte[] encryptedKey = EncryptedKey(cert);
		
		int pos = 0;
		
		int totLen = version.length + issuerAndSerialNumber.length
				+ keyEncryptionAlgorithm.length + encryptedKey.length;
		byte[] total = new byte[totLen];

		System.arraycopy(version, 0, total, pos, version.length);
		pos += version.length;

		System.arraycopy(issuerAndSerialNumber, 0, total, pos,
				issuerAndSerialNumber.length);
		pos += issuerAndSerialNumber.length;

		System.arraycopy(keyEncryptionAlgorithm, 0, total, pos,
				keyEncryptionAlgorithm.length);
		pos += keyEncryptionAlgorithm.length;

		System.arraycopy(encryptedKey, 0, total, pos, encryptedKey.length);
		pos += encryptedKey.length;

		return KSDer.SEQUENCE(total);
	}

	public int dRecipientInfo(byte[] recipientInfo, int inOff)
			throws KSException {
		KSDerType dt = null;
		int pos = inOff;

		dt = KSDer.dSEQUENCE(recipientInfo, pos);
		pos += dt.ret;

		pos += dVersion(recipientInfo, pos, 0);
		pos += dIssuerAndSerialNumber(recipientInfo, pos);

		// The key-encryption algorithm is matched as raw encoded bytes, so only the exact RSA
		// encryption block is accepted.
		int ret = KSDer.byteCompare(recipientInfo, pos,
				KSOid.RSAEncryption, 0, KSOid.RSAEncryption.length);
		if (ret != 0) {
			throw new KSException("Invalid KeyEncryptionAlgorithm");
		}

		pos += KSOid.RSAEncryption.length;

		pos += dEncryptedKey(recipientInfo, pos);

		return pos - inOff;
	}

	/**
	 * Makes a new random 16-byte key on each call and keeps it in mKey. It then encrypts that key
	 * with RSAES-PKCS1-v1_5 under the certificate's public key.
	 */
	public byte[] EncryptedKey(byte[] cert) throws KSException {
		KSRand r = new KSRand();
		mKey = r.getRandByte(16);

		KSX509Util x509 = new KSX509Util(cert);
		KSPkcs1PublicKey pubKey = x509.getPkcs1PublicKey();
		
		KSPkcs1 p1 = new KSPkcs1();
		byte[] encrypted = p1.RsaesPkcs1V15Encrypt(pubKey, mKey);

		return KSDer.OCTETSTRING(encrypted);
	}

	/**
	 * Decrypts the OCTET STRING contents with mPrivateKey and replaces mKey with the result.
	 */
	public int dEncryptedKey(byte[] in, int inOff) throws KSException {
		KSDerType dt = null;
		int pos = inOff;

		dt = KSDer.dOCTETSTRING(in, pos);
		pos += dt.ret;
		
		if(mPrivateKey == null) 
			throw new KSException("mPrivateKey is null");
		
		KSPkcs1 p1 = new KSPkcs1();
		mKey = p1.RsaesPkcs1V15Decrypt(mPrivateKey, dt.dest);

		return pos - inOff;
	}

	/**
	 * The algorithm identifier is built before the encrypted content because building it creates
	 * the mIv that EncryptedContent uses.
	 */
	public byte[] EncryptedContentInfo(byte[] content) throws KSException {
		byte[] contentType = KSOid.pkcs7Data;
		byte[] contentEncryptionAlgorithm = ContentEncryptionAlgorithmIdentifier();
		byte[] encryptedContent = EncryptedContent(content);
		
		int pos = 0;
		
		int totLen = contentType.length + contentEncryptionAlgorithm.length
				+ encryptedContent.length;
		byte[] total = new byte[totLen];

		System.arraycopy(contentType, 0, total, pos, contentType.length);
		pos += contentType.length;

		System.arraycopy(contentEncryptionAlgorithm, 0, total, pos,
				contentEncryptionAlgorithm.length);
		pos += contentEncryptionAlgorithm.length;

		System.arraycopy(encryptedContent, 0, total, pos, encryptedContent.length);
		pos += encryptedContent.length;

		return KSDer.SEQUENCE(total);
	}

	/**
	 * Accepts only the data content type, then reads the IV and decrypts the content in that
	 * order.
	 */
	public int dEncryptedContentInfo(byte[] in, int inOff) throws KSException {
		KSDerType dt = null;
		int pos = inOff;

		dt = KSDer.dSEQUENCE(in, pos);
		pos += dt.ret;

		int ret = KSDer.byteCompare(in, pos, KSOid.pkcs7Data,
				0, KSOid.pkcs7Data.length);
		if (ret != 0) {
			throw new KSException("contentType mismatch");
		}
		pos += KSOid.pkcs7Data.length;

		pos += dContentEncryptionAlgorithmIdentifier(in, pos);
		pos += dEncryptedContent(in, pos);

		return pos - inOff;
	}

	/**
	 * Pairs the encoded pbeWithSHA1AndSEED identifier with a new random 16-byte IV as an OCTET
	 * STRING parameter. Each call replaces mIv.
	 */
	public byte[] ContentEncryptionAlgorithmIdentifier() {
		byte[] oid = KSOid.pbeWithSHA1AndSEED;
		KSRand r = new KSRand();
		mIv = r.getRandByte(16);
		
		byte[] os = KSDer.OCTETSTRING(mIv);
		int pos = 0;

		int totLen = oid.length + os.length;
		byte[] total = new byte[totLen];

		System.arraycopy(oid, 0, total, pos, oid.length);
		pos += oid.length;

		System.arraycopy(os, 0, total, pos, os.length);
		pos += os.length;

		return KSDer.SEQUENCE(total);
	}

	/**
	 * Copies the IV bytes into mIv. Their length is taken from the encoding and is not checked
	 * against 16.
	 */
	public int dContentEncryptionAlgorithmIdentifier(byte[] in, int inOff)
			throws KSException {
		KSDerType dt = null;
		int pos = inOff;

		dt = KSDer.dSEQUENCE(in, pos);
		pos += dt.ret;

		int ret = KSDer.byteCompare(in, pos,
				KSOid.pbeWithSHA1AndSEED, 0, KSOid.pbeWithSHA1AndSEED.length);
		if (ret != 0) {
			throw new KSException("Not supported alogrithm");
		}

		pos += KSOid.pbeWithSHA1AndSEED.length;

		dt = KSDer.dOCTETSTRING(in, pos);
		pos += dt.ret;

		mIv = new byte[dt.len];
		System.arraycopy(dt.dest, 0, mIv, 0, dt.len);

		return pos - inOff;
	}

	/**
	 * Pads to a multiple of 16 with padLen bytes each equal to padLen, so padLen is 1 to 16. For
	 * example, 20 bytes of content gets 12 bytes of value 12 and becomes 32 bytes; 32 bytes gets a
	 * full extra block of 16 and becomes 48. mIv and mKey must both be set before this runs.
	 */
	public byte[] EncryptedContent(byte[] content) throws KSException {
		int padLen = 16
				- (content.length % 16);
		byte[] src = new byte[content.length + padLen];
		System.arraycopy(content, 0, src, 0, content.length);
		for (int i = content.length; i < src.length; i++) {
			src[i] = (byte) padLen;
		}

		KSSeed seed = new KSSeed();
		byte[] encryptedConetnt = seed.CBCEncrypt(src, mIv, mKey);

		KSUtil.removeBytes(src);

		// The result starts with the tag byte, and EncryptedDigestEx relies on that when it
		// overwrites the first byte.
		return KSDer.CONTEXTSPECIFIC0(encryptedConetnt,
				(byte) 0);
	}

	/**
	 * Decrypts the dt.len bytes after the [0] header, then strips as many bytes as the last byte's
	 * value. Example: 32 decrypted bytes ending in 12 leave 20. Only values above 16 are rejected;
	 * the pad bytes themselves are not compared.
	 */
	public int dEncryptedContent(byte[] in, int inOff) throws KSException {
		KSDerType dt = null;
		int pos = inOff;

		dt = KSDer.dCONTEXTSPECIFIC(in, pos);
		pos += dt.ret;

		KSSeed seed = new KSSeed();
		byte[] cipher = new byte[dt.len];
		System.arraycopy(in, pos, cipher, 0, dt.len);

		byte[] decrypted = seed.CBCDecrypt(cipher, mIv, mKey);

		int padLen = (decrypted[decrypted.length - 1] & 0x000000FF);
		if (padLen > 16) {
			throw new KSException("Invalid padding length : " + "len = "
					+ padLen);
		}

		mDecrypted = new byte[decrypted.length - padLen];
		System.arraycopy(decrypted, 0, mDecrypted, 0, decrypted.length
				- padLen);

		return pos - inOff;
	}
	
	/**
	 * Affects only SignedData.
	 */
	public void AddCert() {
		mCertFlag = 1;
	}

	public void OmitCert() {
		mCertFlag = 0;
	}
	
	/**
	 * Has a value only after a password-based encode call has run.
	 */
	public KSPrivateKeyInfo GetPrivateKeyInfo() throws KSException{
		if(mInfo == null) throw new KSException("KSPrivateKeyInfo is null");
		return mInfo;
	}
	
	/**
	 * Forces sha2, decrypts the key with the string password, and appends the Base64 form of the
	 * key info's random value to src with no separator. It then signs and envelopes that combined
	 * message for recipientCert. The result is the bare SignedAndEnvelopedData SEQUENCE, without
	 * the ContentInfo wrapper that EncodeSignedAndEnvelopedData adds.
	 */
	public byte[] EncodeSignedAndEnvelopedDataForKCP(byte[] src, byte[] cert, byte[] key, String passwd, byte[] recipientCert) throws KSException {
		if(src == null) throw new KSException("EncodeSignedAndEnvelopedDataForKCP error : src is null");
		if(cert == null) throw new KSException("EncodeSignedAndEnvelopedDataForKCP error : cert is null");
		if(key == null) throw new KSException("EncodeSignedAndEnvelopedDataForKCP error : key is null");
		if(passwd == null) throw new KSException("EncodeSignedAndEnvelopedDataForKCP error : passwd is null");
		if(recipientCert == null) throw new KSException("EncodeSignedAndEnvelopedDataForKCP error : recipientCert is null");
		
		
		algorithmFlag = sha2;
		
		KSPkcs8Util p8 = new KSPkcs8Util();
		byte[] decryptedKey = p8.getDecryptedPrivateKey(key, passwd);
		
		mInfo = p8.getPrivateKeyInfo();
		
		byte[] R = KSBase64.encode(mInfo.getRandom());
		
		byte[] plainMsg = new byte[src.length + R.length];
		System.arraycopy(src, 0, plainMsg, 0, src.length);
		System.arraycopy(R, 0, plainMsg, src.length, R.length);
		
		return SignedAndEnvelopedData(plainMsg, cert, decryptedKey, recipientCert);
	}
	
	/**
	 * Takes an already decrypted key and wraps the result in a ContentInfo of the
	 * signed-and-enveloped type. It leaves algorithmFlag alone because this path writes SHA-2
	 * identifiers directly.
	 */
	public byte[] EncodeSignedAndEnvelopedData(byte[] src, byte[] cert, byte[] pureKey, byte[] recipientCert) throws KSException {
		
		if(src == null) throw new KSException("EncodeSignedAndEnvelopedData error : src is null");
		if(cert == null) throw new KSException("EncodeSignedAndEnvelopedData error : cert is null");
		if(pureKey == null) throw new KSException("EncodeSignedAndEnvelopedData error : pureKey is null");
		if(recipientCert == null) throw new KSException("EncodeSignedAndEnvelopedData error : recipientCert is null");
		
	
		byte[] contentType = KSOid.pkcs7SignedAndEnvelopedData;
	
		byte[] signedAndEnvelopedData = SignedAndEnvelopedData(src, cert, pureKey, recipientCert);
		
		byte[] content = der.CONTEXTSPECIFIC(signedAndEnvelopedData, (byte) 0);
		byte[] total = new byte[contentType.length + content.length];
		System.arraycopy(contentType, 0, total, 0, contentType.length);
		System.arraycopy(content, 0, total, contentType.length, content.length);
		
		return der.SEQUENCE(total);
	}
	
	/**
	 * Returns a fresh copy of the template each call. The current time and the SHA-2 digest of src
	 * are written at the fixed offsets 45 and 75, so any edit that shifts bytes before those
	 * offsets must also change them. The array keeps its leading SET tag because it is signed in
	 * that form.
	 */
	public byte[] getAttributes(byte[] src) throws KSException{
		// signed attributes template: content type, signing time, message digest
		byte[] signedAttrTmpt_sha256 = {		
				(byte)0x31, (byte)0x69 ,
					(byte)0x30 ,(byte)0x18, (byte)0x06, (byte)0x09, (byte)0x2a, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xf7, (byte)0x0d, (byte)0x01, (byte)0x09, (byte)0x03, (byte)0x31, (byte)0x0b, (byte)0x06, (byte)0x09, (byte)0x2a, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xf7, (byte)0x0d, (byte)0x01, (byte)0x07, (byte)0x01,
					(byte)0x30 ,(byte)0x1C, (byte)0x06, (byte)0x09, (byte)0x2a, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xf7, (byte)0x0d, (byte)0x01, (byte)0x09, (byte)0x05, (byte)0x31, (byte)0x0f, (byte)0x17 , (byte)0x0d, (byte)0x30 , (byte)0x33, (byte)0x30, (byte)0x34, (byte)0x32, (byte)0x33, (byte)0x30, (byte)0x37, (byte)0x30, (byte)0x34, (byte)0x35, (byte)0x32, (byte)0x5a,
					
					// message digest
					(byte)0x30, (byte)0x2f,
					(byte)0x06, (byte)0x09, (byte)0x2a, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xf7, (byte)0x0d, (byte)0x01, (byte)0x09, (byte)0x04,
					(byte)0x31, (byte)0x22,
					(byte)0x04, (byte)0x20, // hash of the content, filled in below
					(byte)0x6a, (byte)0xd8, (byte)0xbd ,(byte)0x32, (byte)0x88, (byte)0x9c, (byte)0xc0, (byte)0xd7, (byte)0xd5, (byte)0x45, (byte)0x35, (byte)0x3a, (byte)0x9a, (byte)0xa2, (byte)0x73, (byte)0x9b, (byte)0x5a, (byte)0xae, (byte)0x7c, (byte)0x80,
					(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
		};
		SimpleDateFormat format=new SimpleDateFormat("yyMMddHHmmss");  //년월일시분초
		// The pattern yields 12 ASCII digits, which overwrite the template's placeholder time.
		// Using UTC keeps the value independent of the device time zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time= format.format(new Date());
		System.arraycopy(time.getBytes(),0, signedAttrTmpt_sha256, 45,	time.getBytes().length);
		
		KSSha2 sha256 = new KSSha2();
		byte[] hash = sha256.digest(src);
		System.arraycopy(hash, 0, signedAttrTmpt_sha256, 75, hash.length);
		return signedAttrTmpt_sha256;
	}
	
	/**
	 * Signs the attributes, then encrypts the signature under the same mKey and mIv as the
	 * content. Replacing the leading [0] tag with 0x04 re-tags the ciphertext as an OCTET STRING
	 * and keeps its length bytes. mKey and mIv must already be set by the earlier steps.
	 */
	public byte[] EncryptedDigestEx(byte[] src, byte[] dKey) throws KSException {
		KSPkcs1PrivateKey priKey = new KSPkcs1PrivateKey(dKey);
	
		KSPkcs1 p1 = new KSPkcs1();
		byte[] s = p1.RsassaPkcs1V15Sign(priKey, src);
	
		byte[] encryptedContent = EncryptedContent(s);
		encryptedContent[0] = 0x04;
		return encryptedContent;
	}
	
	public byte[] SignerInfosEx(byte[] src, byte[] cert, byte[] dKey)
			throws KSException {
		return der.SET(SignerInfoEx(src, cert, dKey));
	}
	
	/**
	 * Always uses the SHA-2 digest identifier, includes authenticated attributes, and signs those
	 * attributes rather than src itself.
	 */
	public byte[] SignerInfoEx(byte[] src, byte[] cert, byte[] dKey)
			throws KSException {
		byte[] version = Version();
		byte[] issuerAndSerialNumber = IssuerAndSerialNumber(cert);
		byte[] digestAlgorithm = KSOid.digestAlgorithmSha2;
		
		byte[] attributes = getAttributes(src);
		
		byte[] digestEncryptionAlgorithm = KSOid.RSAEncryption;
		byte[] encryptedDigest = EncryptedDigestEx(attributes, dKey);
		
		
		// The tag becomes 0xA0 only after signing: the signature covers the bytes tagged 0x31,
		// while the SignerInfo carries them under an implicit [0]. Changing the tag earlier would
		// sign different bytes from those a verifier rebuilds.
		attributes[0] = (byte) 0xA0;
		
		int pos = 0;
	
		int totLen = version.length + issuerAndSerialNumber.length
				+ digestAlgorithm.length +attributes.length+ digestEncryptionAlgorithm.length
				+ encryptedDigest.length;
		byte[] total = new byte[totLen];
	
		System.arraycopy(version, 0, total, pos, version.length);
		pos += version.length;
	
		System.arraycopy(issuerAndSerialNumber, 0, total, pos,
				issuerAndSerialNumber.length);
		pos += issuerAndSerialNumber.length;
	
		System.arraycopy(digestAlgorithm, 0, total, pos, digestAlgorithm.length);
		pos += digestAlgorithm.length;
		
		System.arraycopy(attributes, 0, total, pos, attributes.length);
		pos += attributes.length;
	
		System.arraycopy(digestEncryptionAlgorithm, 0, total, pos,
				digestEncryptionAlgorithm.length);
		pos += digestEncryptionAlgorithm.length;
	
		System.arraycopy(encryptedDigest, 0, total, pos, encryptedDigest.length);
		pos += encryptedDigest.length;
	
		return der.SEQUENCE(total);
	}
	
	/**
	 * The call order carries the shared state. RecipientInfos creates mKey, then
	 * EncryptedContentInfo creates mIv and encrypts src, then SignerInfosEx reuses both to encrypt
	 * the signature. Moving SignerInfosEx earlier would encrypt with a null or previous key and
	 * IV. The certificate is always included.
	 */
	public byte[] SignedAndEnvelopedData(byte[] src, byte[] cert, byte[] pureKey, byte[] recipientCert) throws KSException{
		int pos = 0;
		int cLen = 0;

		byte[] version = Version();
		byte[] recipientInfos = RecipientInfos(recipientCert);
		
		// Always SHA-2, whatever the static flag holds.
		byte[] digestAlgorithms = der.SET(KSOid.digestAlgorithmSha2);
		byte[] encryptedContentInfo = EncryptedContentInfo(src);
	
		byte[] certificates = der.CONTEXTSPECIFIC(cert, (byte) 0);
		cLen = certificates.length;
	
		byte[] signerInfos = SignerInfosEx(src, cert, pureKey);

		int totLen = version.length + recipientInfos.length
				+ digestAlgorithms.length
				+ encryptedContentInfo.length + cLen + signerInfos.length;
	
		byte[] total = new byte[totLen];
	
		System.arraycopy(version, 0, total, pos, version.length);
		pos += version.length;
	
		System.arraycopy(recipientInfos, 0, total, pos,
				recipientInfos.length);
		pos += recipientInfos.length;
		
		System.arraycopy(digestAlgorithms, 0, total, pos,
				digestAlgorithms.length);
		pos += digestAlgorithms.length;
		
		System.arraycopy(encryptedContentInfo, 0, total, pos, encryptedContentInfo.length);
		pos += encryptedContentInfo.length;
	
		System.arraycopy(certificates, 0, total, pos, certificates.length);
		pos += cLen;
	
		System.arraycopy(signerInfos, 0, total, pos, signerInfos.length);
		pos += signerInfos.length;
	
		
		return der.SEQUENCE(total);
	}

}
