/*
 * Decodes a DER-encoded X.509 certificate from a byte array into fields of this object, walking it
 * with one running offset. Each d-method takes the array and a start offset, stores what it finds
 * in fields and returns the number of bytes it consumed, which the caller adds to its offset. So
 * the methods must run in certificate order: outer sequence header, tbsCertificate, signature
 * algorithm, signature value. Unexpected tags raise KSException.
 */
package com.selvetra.ks;

class KSX509
{
	public final static String SignatureAlgorithmShaRsa 	= "sha1RSA";
	public final static String SignatureAlgorithmSha256Rsa 	= "sha256RSA";
	public final static String SignatureAlgorithmMd5Rsa		= "md5RSA";
	
	/**
	 * Counted from 1: dTBSCertificate sets 1 when the version field is absent, and dVersion adds 1
	 * to the encoded value.
	 */
	protected int version;					// 인증서 버전
	protected int serialNumber;
	protected byte [] serialNumberByte;
	protected byte [] serialNumberDer;
	/**
	 * Stays "empty" until dSignature runs, which sets it to one of the three constants above or to
	 * "Unknown".
	 */
	protected String signatureAlgorithm = "empty";	// 서명 알고리즘
	protected byte [] subjectPublicKeyID;	// 공개키 알고리즘
	protected KSX501Name issuer;			// 발행자 DN
	public KSX501Name subject;				// 주체 DN
	protected KSX509Extension extension;			// 따로 정의
	
	
	
	protected byte [] subjectDer;
	protected byte [] notBefore;
	protected byte [] notAfter;
	protected byte [] subjectPublicKey;
	protected byte [] issuerDer;
	private byte [] issuerUniqueID;		// 필요하면 사용.
	private byte [] subjectUniqueID;
	private byte [] signatureValue;
	
	public KSX509()
	{
	}
	public KSX509 (byte [] cert) throws KSException
	{
		CerificateStructure(cert);
	}
	
	/**
	 * Only the outer SEQUENCE header is consumed here (dt.ret), which leaves pos on the first byte
	 * of tbsCertificate.
	 */
	public void CerificateStructure(byte [] cert) throws KSException
	{
		KSDerType dt = null;
		int pos = 0;
		
		dt = KSDer.dSEQUENCE(cert, pos);
		pos += dt.ret;						// 여기서부턴 tbsCertificate
		pos += dTBSCertificate(cert, pos);
		pos += dSignatureAlgorithm(cert, pos);
		pos += dSignatureValue(cert, pos);
	}

	/**
	 * Returns the byte count of the whole tbsCertificate, header included, by summing what each
	 * field parser consumed.
	 */
	public int dTBSCertificate(byte [] cert, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;
		
		dt = KSDer.dSEQUENCE(cert, pos);
		pos += dt.ret;
		int totLen = dt.len;
		
		// The explicit version field is tagged [0]; when the first byte is any other tag the
		// certificate is taken as version 1 and parsing moves straight to the serial number.
		if (cert[pos] == KSDer.DERTYPE_CONTEXTSPECIFIC)		// v1 경우엔 버전값이 없음.
		{
			pos += dVersion(cert, pos);
		}
		else 
		{
			version = 1;
		}
		
		pos += dSerialNumber(cert, pos);
		
		pos += dSignature(cert, pos);
		
		pos += dIssuer(cert, pos);
		pos += dValidity(cert, pos);
		pos += dSubject(cert, pos);
		pos += dSubjectPublicKeyInfo(cert, pos);
		
		// Up to three optional tagged fields (unique IDs and extensions) may follow; each is read
		// only while the bytes consumed from inOff, header included, stay below totLen.
		if ((pos - inOff) < totLen)
		{
			pos += dOptional(cert, pos);
		}
		if ((pos - inOff) < totLen)
		{
			pos += dOptional(cert, pos);
		}
		if ((pos - inOff) < totLen)
		{
			pos += dOptional(cert, pos);
		}
		
		return pos - inOff;
	}

	/**
	 * Dispatches on the context tag number read by dCONTEXTSPECIFIC: 1 and 2 are unique-ID bit
	 * strings, 3 is the extensions block, and any other number throws.
	 */
	public int dOptional(byte [] cert, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;
		
		dt = KSDer.dCONTEXTSPECIFIC(cert, pos);
		pos += dt.ret;
		if (dt.spec == 1)	// issuerUniqueID
		{
			pos += dIssuerUniqueID(cert, pos);
			
		}
		else if (dt.spec == 2) // subjectUniqueID
		{
			pos += dSubjectUniqueID(cert, pos);
		}
		else if (dt.spec == 3) // X509 Extension
		{
			extension = new KSX509Extension(cert, pos);
			pos += extension.ret;
		}
		else
		{
			throw new KSException("Invalid Tag");
		}
		
		return pos - inOff;
	}
	
	public int dVersion(byte [] cert, int inOff) throws KSException
	{
		int pos = inOff;
		KSDerType dt = null;
		
		dt = KSDer.dCONTEXTSPECIFIC(cert, pos);
		if (dt.spec != 0)
		{
			throw new KSException("Tag is not constructed type");
		}
		pos += dt.ret;
		
		dt = KSDer.dINTEGER(cert, pos);
		// The encoded value counts from zero, so an INTEGER of 2 is stored as version 3.
		this.version = dt.num + 1;
		pos += dt.ret;
		
		return pos - inOff;
	}
	public int dSerialNumber(byte [] cert, int inOff) throws KSException
	{
		int pos = inOff;
		KSDerType dt = null;
		
		dt = KSDer.dINTEGER(cert, pos);
		// Keeps the integer's value bytes and its value as an int, and below copies the full
		// encoded element from inOff to pos.
		this.serialNumberByte = dt.dest;
		this.serialNumber = dt.num;
		pos += dt.ret;
		
		int len = pos - inOff;
		this.serialNumberDer = new byte[len];
		System.arraycopy(cert, inOff, this.serialNumberDer, 0, len);
		
		return pos - inOff;
	}
	
	
	/**
	 * The algorithm is recognised by comparing a stored byte sequence for each known algorithm
	 * against the array at inOff; on a match that sequence's length is returned as the bytes
	 * consumed. Anything else is skipped as a whole SEQUENCE, header (dt.ret) plus content
	 * (dt.len), and named "Unknown".
	 */
	public int dSignature(byte [] cert, int inOff) throws KSException
	{
		KSDerType dt = null;

		if (KSDer.byteCompare(KSOid.SHA1WithRSAEncryption, 0, cert, inOff, KSOid.SHA1WithRSAEncryption.length) == 0)
		{
			this.signatureAlgorithm = SignatureAlgorithmShaRsa;
			return KSOid.SHA1WithRSAEncryption.length;
		}
		else if (KSDer.byteCompare(KSOid.SHA256WithRSAEncryption, 0, cert, inOff, KSOid.SHA256WithRSAEncryption.length) == 0)
		{
			this.signatureAlgorithm = SignatureAlgorithmSha256Rsa;
			return KSOid.SHA256WithRSAEncryption.length;
		}
		else if (KSDer.byteCompare(KSOid.MD5WithRSAEncryption, 0, cert, inOff, KSOid.MD5WithRSAEncryption.length) == 0)
		{
			this.signatureAlgorithm = SignatureAlgorithmMd5Rsa;
			return KSOid.MD5WithRSAEncryption.length;
		}
		else
		{
			this.signatureAlgorithm = "Unknown";
			dt = KSDer.dSEQUENCE(cert, inOff);
			return (dt.ret + dt.len);
		}
	}

	/**
	 * Both the parsed name and its raw encoded bytes are kept; getNameLen gives the encoded length
	 * used for the copy and for the returned byte count.
	 */
	public int dIssuer(byte [] cert, int inOff) throws KSException
	{
		this.issuer = new KSX501Name(cert, inOff);
		int len = this.issuer.getNameLen();
		this.issuerDer = new byte[len];
		System.arraycopy(cert, inOff, this.issuerDer, 0, len);
		return this.issuer.getNameLen();
	}

	public int dValidity(byte [] cert, int inOff) throws KSException
	{
		int pos = inOff;
		KSDerType dt = null;
		
		dt = KSDer.dSEQUENCE(cert, pos);
		pos += dt.ret;
		
		this.notBefore = dUTCTime(cert, pos);
		// dUTCTime returns content only, so 2 is added for the tag and a single length byte; a
		// 13-byte time advances pos by 15.
		pos += this.notBefore.length + 2;										// 태그와 길이 바이트(2바이트) 포함
		this.notAfter = dUTCTime(cert, pos);
		pos += this.notAfter.length + 2;
		
		return pos - inOff;
	}
	
	/**
	 * Only the UTCTime tag is accepted, and the length is read from one byte, so the returned
	 * array holds just the time content.
	 */
	public byte [] dUTCTime(byte [] cert, int inOff) throws KSException
	{
		int pos = inOff;
		byte tag = cert[pos++];
		if (tag != KSDer.DERTYPE_UTCTIME)
		{
			throw new KSException("Tag is not UTCTime");
		}
		int len = cert[pos++];
		byte [] tmp = new byte[len];
		System.arraycopy(cert, pos, tmp, 0, len);
		
		return tmp;
	}

	public int dSubject(byte [] cert, int inOff) throws KSException
	{
		this.subject = new KSX501Name(cert, inOff);
		int len = subject.getNameLen();
		this.subjectDer = new byte[len];
		System.arraycopy(cert, inOff, this.subjectDer, 0, len);
		return this.subject.getNameLen();
	}
	public int dSubjectPublicKeyInfo(byte [] cert, int inOff) throws KSException
	{
		int pos = inOff;

		KSDerType dt = null;
		dt = KSDer.dSEQUENCE(cert, pos);						// Subject Public Key info
		pos += dt.ret;

		dt = KSDer.dSEQUENCE(cert, pos);
		pos += dt.ret;

		// The algorithm SEQUENCE's start is saved so its OID can be read from there after pos has
		// already jumped past its content (dt.len) to the BIT STRING holding the key.
		int backupPos = pos;

		pos += dt.len;
		dt = KSDer.dOBJECTIDENTIFIER(cert, backupPos);
		this.subjectPublicKeyID = new byte[dt.len];
		System.arraycopy(dt.dest, 0, this.subjectPublicKeyID, 0, dt.len);

		dt = KSDer.dBITSTRING(cert, pos);				// bitstring
		this.subjectPublicKey = new byte[dt.len];
		System.arraycopy(dt.dest, 0, this.subjectPublicKey, 0, dt.len);
		pos += dt.ret;
		
		return pos - inOff;
	}

	public int dIssuerUniqueID(byte [] cert, int inOff) throws KSException
	{
		int pos = inOff;
		KSDerType dt = null;
		
		dt = KSDer.dBITSTRING(cert, pos);
		this.issuerUniqueID = new byte[dt.len];
		System.arraycopy(dt.dest, 0, this.issuerUniqueID, 0, dt.len);
		pos += dt.ret;

		return pos - inOff;
	}
	public int dSubjectUniqueID(byte [] cert, int inOff) throws KSException
	{
		int pos = inOff;
		KSDerType dt = null;
		
		dt = KSDer.dBITSTRING(cert, pos);
		this.subjectUniqueID = new byte[dt.len];
		System.arraycopy(dt.dest, 0, this.subjectUniqueID, 0, dt.len);
		pos += dt.ret;
		
		return pos - inOff;
	}

	/**
	 * Consumes the outer signature algorithm like dSignature, but only the SHA-1 constant is
	 * matched directly and nothing is stored; any other algorithm is skipped as a full SEQUENCE.
	 */
	public int dSignatureAlgorithm(byte [] cert, int inOff) throws KSException
	{
		KSDerType dt = null;
		
		if(KSDer.byteCompare(KSOid.SHA1WithRSAEncryption, 0, cert, inOff, KSOid.SHA1WithRSAEncryption.length) == 0)
		{
			return KSOid.SHA1WithRSAEncryption.length;
		}
		else
		{
			dt = KSDer.dSEQUENCE(cert, inOff);
			return (dt.ret + dt.len); 
		}
	}

	/**
	 * Copies the signature BIT STRING's decoded bytes (dt.dest) and returns the full element
	 * length.
	 */
	public int dSignatureValue(byte [] cert, int inOff) throws KSException
	{
		int pos = inOff;
		KSDerType dt = null;
		
		dt = KSDer.dBITSTRING(cert, pos);
		this.signatureValue = new byte[dt.len];
		System.arraycopy(dt.dest, 0,  this.signatureValue, 0, dt.len);
		pos += dt.ret;
		
		return pos - inOff;
	}
	
}
