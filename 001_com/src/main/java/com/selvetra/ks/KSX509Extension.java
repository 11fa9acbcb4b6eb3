/*
 * Decodes the extensions block of a certificate: dExtensions reads the outer SEQUENCE header and
 * then calls dExtension repeatedly, each call returning the bytes it consumed. dExtension
 * identifies an extension by comparing stored OID byte sequences at the current offset. For most
 * types it skips an optional critical BOOLEAN, then either copies the OCTETSTRING contents into a
 * field or hands them to KSCertificatePolicies. The total consumed is kept in ret so the caller
 * can advance past the block.
 */
package com.selvetra.ks;

class KSX509Extension
{
	/**
	 * Total bytes consumed by the constructor, header included; KSX509.dOptional adds it to its
	 * offset.
	 */
	public int ret;
	public KSCertificatePolicies certificatePolicies;	// 필요하면 등록
	public byte [] subjectAltName;
	private byte [] authorityKeyIdentifier;
	private byte [] subjectKeyIdentifier;
	private byte [] keyUsage;
	private byte [] issuerAltName;
	private byte [] crlDistributionPoint;
	private byte [] authorityInfoAccess;
	
	public KSX509Extension(byte [] cert, int inOff) throws KSException
	{
		this.ret = dExtensions(cert, inOff);
	}
	
	public int dExtensions(byte [] cert, int inOff) throws KSException
	{
		int pos = inOff;
		
		KSDerType dt = null;
		dt = KSDer.dSEQUENCE(cert, pos);		// extensions
		int totLen = dt.len;
		pos += dt.ret;
		
		// A do-while, so at least one extension is read; the loop ends once consumed bytes reach
		// totLen plus the header, e.g. 102 for a 2-byte header over 100 content bytes. A negative
		// position is treated as a parse failure.
		do
		{
			pos += dExtension(cert, pos);
			if (pos < 0)
			{
				throw new KSException("Invalid parse");
			}
		}
		while((pos - inOff) <(totLen + dt.ret));
		
		return pos - inOff;
	}

	public int dExtension(byte [] cert, int inOff) throws KSException
	{
		int pos = inOff;
		KSDerType dt = null;
		
		dt = KSDer.dSEQUENCE(cert, pos);
		pos += dt.ret;
		
		// Each OID constant is compared as raw bytes at pos and, on a match, its length is skipped
		// to reach the value that follows.
		if (KSDer.byteCompare(KSOid.authorityKeyIdentifier, 0, cert, pos, KSOid.authorityKeyIdentifier.length) == 0)
		{
			pos += KSOid.authorityKeyIdentifier.length;
			dt = KSDer.dOCTETSTRING(cert, pos);
			pos += dt.ret;
			
			// dt.dest holds the OCTETSTRING contents, copied into a new array of the same length.
			this.authorityKeyIdentifier = new byte[dt.dest.length];
			System.arraycopy(dt.dest, 0, authorityKeyIdentifier, 0, dt.dest.length);
		}
		else if (KSDer.byteCompare(KSOid.subjectKeyIdentifier, 0, cert, pos, KSOid.subjectKeyIdentifier.length) == 0)
		{
			pos += KSOid.subjectKeyIdentifier.length;
			dt = KSDer.dOCTETSTRING(cert, pos);
			pos += dt.ret;

			this.subjectKeyIdentifier = new byte[dt.dest.length];
			System.arraycopy(dt.dest, 0, this.subjectKeyIdentifier, 0, dt.dest.length);
		}
		else if (KSDer.byteCompare(KSOid.keyUsage, 0, cert, pos, KSOid.keyUsage.length) == 0)
		{
			pos += KSOid.keyUsage.length;

			if (cert[pos] == KSDer.DERTYPE_BOOLEAN)						// OCTETSTRING 전에 BOOLEAN을 검사해서 critical값을 찾는다.
			{
				dt = KSDer.dBOOLEAN(cert, pos);
				pos += dt.ret;
			}
			
			dt = KSDer.dOCTETSTRING(cert, pos);
			pos += dt.ret;

			this.keyUsage = new byte[dt.dest.length];
			System.arraycopy(dt.dest, 0, this.keyUsage, 0, dt.dest.length);
		}
		else if (KSDer.byteCompare(KSOid.certificatePolicies, 0, cert, pos, KSOid.certificatePolicies.length) == 0)
		{
			pos += KSOid.certificatePolicies.length;
			
			if (cert[pos] == KSDer.DERTYPE_BOOLEAN)
			{
				dt = KSDer.dBOOLEAN(cert, pos);
				pos += dt.ret;
			}
			
			dt = KSDer.dOCTETSTRING(cert, pos);
			pos += dt.ret;
			
			// Unlike the other branches, the OCTETSTRING contents are parsed further by
			// KSCertificatePolicies rather than stored as bytes.
			this.certificatePolicies = new KSCertificatePolicies(dt.dest);
		}
		else if (KSDer.byteCompare(KSOid.subjectAltName, 0, cert, pos, KSOid.subjectAltName.length) == 0)
		{
			pos += KSOid.subjectAltName.length;
			
			if (cert[pos] == KSDer.DERTYPE_BOOLEAN)
			{
				dt = KSDer.dBOOLEAN(cert, pos);
				pos += dt.ret;
			}
			
			dt = KSDer.dOCTETSTRING(cert, pos);
			pos += dt.ret;
			
			this.subjectAltName = new byte[dt.dest.length];
			System.arraycopy(dt.dest, 0, this.subjectAltName, 0, dt.dest.length);
		}
		else if (KSDer.byteCompare(KSOid.issuerAltName, 0, cert, pos, KSOid.issuerAltName.length) == 0)
		{
			pos += KSOid.issuerAltName.length;
			
			if (cert[pos] == KSDer.DERTYPE_BOOLEAN)
			{
				dt = KSDer.dBOOLEAN(cert, pos);
				pos += dt.ret;
			}
			
			dt = KSDer.dOCTETSTRING(cert, pos);
			pos += dt.ret;
			
			this.issuerAltName = new byte[dt.dest.length];
			System.arraycopy(dt.dest, 0, this.issuerAltName, 0, dt.dest.length);
		}
		else if (KSDer.byteCompare(KSOid.crlDistributionPoint, 0, cert, pos, KSOid.crlDistributionPoint.length) == 0)
		{
			pos += KSOid.crlDistributionPoint.length;
			
			if (cert[pos] == KSDer.DERTYPE_BOOLEAN)
			{
				dt = KSDer.dBOOLEAN(cert, pos);
				pos += dt.ret;
			}
			
			dt = KSDer.dOCTETSTRING(cert, pos);
			pos += dt.ret;
			
			this.crlDistributionPoint = new byte[dt.dest.length];
			System.arraycopy(dt.dest, 0, this.crlDistributionPoint, 0, dt.dest.length);
		}
		else if (KSDer.byteCompare(KSOid.authorityInfoAccess, 0, cert, pos, KSOid.authorityInfoAccess.length) == 0)
		{
			pos += KSOid.authorityInfoAccess.length;
			
			if (cert[pos] == KSDer.DERTYPE_BOOLEAN)
			{
				dt = KSDer.dBOOLEAN(cert, pos);
				pos += dt.ret;
			}
			
			dt = KSDer.dOCTETSTRING(cert, pos);
			pos += dt.ret;
			
			this.authorityInfoAccess = new byte[dt.dest.length];
			System.arraycopy(dt.dest, 0, this.authorityInfoAccess, 0, dt.dest.length);
		}
		else
		{
			// dt still holds the extension's SEQUENCE from the top of this method and pos sits
			// just past its header, so adding dt.len skips exactly its content.
			pos += dt.len;			// 알 수 없는 extension 건너 뛰기
		}
		
		return pos - inOff;
	}
	
	
}
