/*
 * Decodes a DER-encoded certificate policies value by recursive descent. The constructor parses
 * from offset 0, and each d* method takes a start offset and returns how many bytes it consumed,
 * which the caller adds to its position. The policy OID, qualifier OID and an IA5String qualifier
 * are copied into the three fields. When several policies or qualifiers are present, each later
 * one overwrites the earlier, so the fields hold the last parsed values. Tag and length decoding
 * is done by KSDer.
 */
package com.selvetra.ks;

public class KSCertificatePolicies 
{
	byte[] policyIdentifier;
	byte[] policyQualifierId;
	byte[] cPSuri;
	
	
	public KSCertificatePolicies(byte[] buf) throws KSException {
		dCertificatePolicies(buf, 0);
	}
	
	/**
	 * dt.ret from dSEQUENCE is the header length and dt.len the content length, so the loop stops
	 * once header plus content are consumed: a 2-byte header with length 12 ends after 14 bytes.
	 */
	public int dCertificatePolicies(byte[]data, int inOff) throws KSException
	{
		int pos = inOff;
		int tLen = 0;
		
		KSDerType dt = null;
		dt = KSDer.dSEQUENCE(data, pos);
		tLen = dt.len;
		pos += dt.ret;
		
		do {
			pos += dPolicyInformation(data, pos);
			// Stops with an exception if the position ever goes negative, instead of looping on.
			if (pos < 0) throw new KSException("Invalid parse");
		} while (pos - inOff < tLen + dt.ret);
		return pos - inOff;
	}
	public int dPolicyInformation(byte[]data, int inOff) throws KSException
	{
		int pos = inOff;
		int tLen = 0;
		
		KSDerType dt = null;
		dt = KSDer.dSEQUENCE(data, pos);
		tLen = dt.len;
		pos += dt.ret;
		pos += dCertPolicyId(data, pos);
		// A PolicyInformation holding only its OID ends here, with no qualifiers.
		if (pos - inOff >= tLen + dt.ret) return pos - inOff;
		
		dt = KSDer.dSEQUENCE(data, pos);
		pos += dt.ret;

		do {
			pos += dPolicyQualifierInfo(data, pos);
			if (pos < 0) throw new KSException("Invalid parse");
		} while (pos - inOff < tLen + dt.ret);
		return pos - inOff;
	}
	public int dCertPolicyId(byte[]data, int inOff) throws KSException
	{
		// The returned ret is taken by callers as the whole element's length, unlike dSEQUENCE
		// whose ret covers only the header.
		KSDerType dt = KSDer.dOBJECTIDENTIFIER(data, inOff);
		policyIdentifier = new byte[dt.len];
		System.arraycopy(dt.dest, 0, policyIdentifier, 0, dt.len);
		return dt.ret;
	}
	public int dPolicyQualifierInfo(byte[]data, int inOff) throws KSException
	{
		int pos = inOff;
		
		KSDerType dt = null;
		dt = KSDer.dSEQUENCE(data, pos);
		// Only the header is consumed here; the qualifier id and qualifier that follow make up the
		// content.
		pos += dt.ret;
		pos += dPolicyQualifierId(data, pos);
		pos += dQualifier(data, pos);
		
		return pos - inOff;
	}
	public int dPolicyQualifierId(byte[]data, int inOff) throws KSException
	{
		KSDerType dt = KSDer.dOBJECTIDENTIFIER(data, inOff);
		policyQualifierId = new byte[dt.len];
		System.arraycopy(dt.dest, 0, policyQualifierId, 0, dt.len);
		return dt.ret;
	}
	public int dQualifier(byte[]data, int inOff) throws KSException
	{
		int pos = inOff;
		KSDerType dt = null;
		// An IA5String qualifier is kept in cPSuri, and a SEQUENCE is skipped whole, header and
		// content. Any other tag throws.
		int tag = KSDer.cint(data[pos]);
		if (tag == KSDer.DERTYPE_IA5STRING)
		{
			dt = KSDer.dIA5STRING(data, pos);
			cPSuri = new byte[dt.len];
			System.arraycopy(dt.dest, 0, cPSuri, 0, dt.len);
			pos += dt.ret;
		}
		else if (tag == KSDer.DERTYPE_SEQUENCE)
		{
			dt = KSDer.dSEQUENCE(data, pos);
			pos += dt.ret + dt.len;
		}
		else throw new KSException("Tag is not Qualifier");
		return pos - inOff;
	}
}
