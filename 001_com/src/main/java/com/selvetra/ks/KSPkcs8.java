/*
 * Builds and parses PKCS#8 EncryptedPrivateKeyInfo DER. Encoding wraps the key with
 * KSPrivateKeyInfo. It then writes an AlgorithmIdentifier, which fixes the algorithm to
 * pbeWithSHA1AndSEED1 and draws a fresh salt. Finally it encrypts with EncryptedData and joins
 * both into one SEQUENCE. Decoding walks the DER through the d* methods, each returning the bytes
 * it consumed. Along the way they store the algorithm id, salt, iteration count, IV and scheme id
 * in fields that dEncryptedData then reads. Encoding and decoding share these fields, so decoding
 * with an instance changes what it later encrypts with.
 */
package com.selvetra.ks;

class KSPkcs8
{
	/**
	 * 기본반복을 1024 사용
	 */
	private int mIteration;
		
	/**
	 * 생성되면서 기본반복을 1024 사용
	 */
	public KSPkcs8()
	{
		mIteration = 1024;
	}

	/**
	 * 반복횟수를 지정하여 생성
	 * @param Iteration 반복횟수
	 */
	public KSPkcs8(int Iteration)
	{
		mIteration = Iteration;
	}

	/**
	 * 반복횟수를 설정한다.
	 */
	public void setIteration(int iteration)
	{
		// dPBESParam overwrites this value whenever a key is decoded, so set it again before
		// encrypting with an instance that has already decoded.
		mIteration = iteration;
	}



	/**
	 * @brief 키와 패스워드로 EncryptedPrivateKeyInfo(PKCS#8)를 만든다.
	 * @param derKey 키의 DER
	 * @param pwd 패스워드
	 * @param vrandom randomvid
	 * @return EncryptedPrivateKeyInfo의 DER
	 */
	public byte []EncryptedPrivateKeyInfo(byte derKey[], byte []pwd, byte []vrandom) throws KSException
	{
		// Must run before EncryptedData: it sets mAlgorithmId to SEED1 and puts a new salt in
		// mSalt, which EncryptedData then uses, so the header and the ciphertext agree on salt and
		// iteration count.
		byte []encryptionAlgotirhm = EncryptionAlgorithmIdentifier();

		KSPrivateKeyInfo pInfo = new KSPrivateKeyInfo();
		byte []privateKeyInfo = pInfo.EncodePrivateKeyInfo(derKey, vrandom);
		
		byte []encryptedData = EncryptedData(privateKeyInfo, pwd);

		// privateKeyInfo를 삭제!!!
		KSUtil.removeBytes(privateKeyInfo);
		pInfo.clear();

		// Layout: the AlgorithmIdentifier SEQUENCE, then the OCTET STRING from EncryptedData, both
		// inside an outer SEQUENCE.
		byte []total = new byte[encryptionAlgotirhm.length + encryptedData.length];
		System.arraycopy(encryptionAlgotirhm, 0, total, 0, encryptionAlgotirhm.length);
		System.arraycopy(encryptedData, 0, total, encryptionAlgotirhm.length, encryptedData.length);

		return KSDer.SEQUENCE(total);
	}
	
	
	/** 
	 * @brief EncryptedPrivateKeyInfo(PKCS#8)의 DER을 Decrypt하여 KSPrivateKeyInfo를 만든다.
	 * @param encryptedPrivateKeyInfo EncryptedPrivateKeyInfo의 DER
	 * @param pwd 패스워드
	 * @return 해독되면 KSPrivateKeyInfo, 해독되지 못하면 null 리턴
	 */
	public KSPrivateKeyInfo dEncryptedPrivateKeyInfo(byte []encryptedPrivateKeyInfo, byte []pwd) throws KSException
	{
		int pos = 0;

		KSDerType dt=null;
		// Only the outer SEQUENCE header is skipped (dt.ret), so pos lands on the
		// AlgorithmIdentifier inside it.
		dt = KSDer.dSEQUENCE(encryptedPrivateKeyInfo, pos); pos+=dt.ret;

		// Sets mAlgorithmId, mSalt and mIteration, and for PBES2 also mIv and mEncryptionSchemeId,
		// all of which dEncryptedData needs; an unknown OID throws KSException here.
		pos += dEncryptionAlgorithmIdentifier(encryptedPrivateKeyInfo, pos);

		byte []privateKeyInfo = dEncryptedData(encryptedPrivateKeyInfo, pos, pwd);
		// A null result from the PKCS#5 decryption is passed on as null rather than as an
		// exception.
		if(privateKeyInfo==null) return null;

		KSPrivateKeyInfo info = new KSPrivateKeyInfo(privateKeyInfo);

		// privateKeyInfo를 삭제
		KSUtil.removeBytes(privateKeyInfo);

		return info;
	}



	public byte []EncryptionAlgorithmIdentifier() throws KSException
	{
		byte []oid = KSOid.pbeWithSHA1AndSEED1;
		// Recorded so that EncryptedData takes its PBES1 SEED branch; because of this,
		// setAlgorithmId called before EncryptedPrivateKeyInfo does not change the encoding.
		mAlgorithmId = KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED1;

		byte []PBESParameter = PBESParameter();

		byte []total = new byte[oid.length + PBESParameter.length];
		System.arraycopy(oid, 0, total, 0, oid.length);
		System.arraycopy(PBESParameter, 0, total, oid.length, PBESParameter.length);

		return KSDer.SEQUENCE(total);
	}


	private byte []mSalt;
	public byte []PBESParameter() throws KSException
	{
		KSRand rand = new KSRand();
		// A new 8-byte salt on every call, kept in mSalt for the EncryptedData that follows;
		// calling this again replaces it.
		mSalt = rand.getRandByte(8);
		byte []salt = KSDer.OCTETSTRING(mSalt);
		byte []iterationCount = KSDer.INTEGER(mIteration);
		
		byte []total = new byte[salt.length + iterationCount.length];
		System.arraycopy(salt, 0, total, 0, salt.length);
		System.arraycopy(iterationCount, 0, total, salt.length, iterationCount.length);
		
		return KSDer.SEQUENCE(total);
	}

	
	private int mAlgorithmId = KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED1;
	public int dEncryptionAlgorithmIdentifier(byte []buf, int inOff) throws KSException
	{
		int pos = inOff;
		KSDerType dt = null;

		dt = KSDer.dSEQUENCE(buf,pos);  pos+=dt.ret;
		dt = KSDer.dOBJECTIDENTIFIER(buf, pos); pos+=dt.ret;
		byte []oid = dt.dest;

		// Each check compares the decoded OID content with the constant from its third byte on,
		// skipping the constant's first two bytes; only the PKCS#12 KDF branch also requires the
		// lengths to match.
		if(KSDer.byteCompare(oid, 0, KSOid.pbes1WithSHA1AndARIA, 2, oid.length)==0)
		{
			mAlgorithmId = KSPkcs5.PKCS5OID_PBEWithSHA1AndARIA;
			pos += dPBESParam(buf, pos);
		}
		else if(oid.length == KSOid.p12kdfWithSHA1AndSEED.length - 2 &&KSDer.byteCompare(oid, 0, KSOid.p12kdfWithSHA1AndSEED, 2, oid.length)==0 )
		{
			mAlgorithmId = KSPkcs5.PKCS5OID_PKCS12KDF;
			pos += dPBESParam(buf, pos);
		}
		else if(KSDer.byteCompare(oid, 0, KSOid.idPBES2, 2, oid.length)==0)
		{
			mAlgorithmId = KSPkcs5.PKCS5OID_PBES2;
			pos += dPBES2Param(buf,pos);
		}
		else if(KSDer.byteCompare(oid, 0, KSOid.pbeWithSHA1AndSEED, 2, oid.length)==0)
		{
			mAlgorithmId = KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED;
			pos += dPBESParam(buf, pos);
		}
		else if(KSDer.byteCompare(oid, 0, KSOid.pbeWithSHA1AndSEED1, 2, oid.length)==0)
		{
			mAlgorithmId = KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED1;
			pos += dPBESParam(buf, pos);
		}
		else
		{
			throw new KSException("Not supported EncryptionAlgorithm");
		}

		return pos - inOff;
	}
	
	
	public int dPBESParam(byte buf[], int inOff) throws KSException
	{
		int pos = inOff;		
		KSDerType dt = null;

		dt = KSDer.dSEQUENCE(buf, pos); pos+=dt.ret;
		// endPos marks the end of this SEQUENCE's content, so an optional trailing INTEGER can be
		// detected.
		int endPos = pos + dt.len;

		dt = KSDer.dOCTETSTRING(buf, pos); pos+=dt.ret;
		mSalt = dt.dest;

		dt = KSDer.dINTEGER(buf, pos); pos+=dt.ret;
		mIteration = dt.num;

		// for KeyLength field in 'PBKDF2-params'
		if(endPos > pos)
		{
			// The optional key length is read so the returned count covers the whole SEQUENCE, but
			// its value is not kept.
			dt = KSDer.dINTEGER(buf, pos); pos+=dt.ret;
		}

		// Returns the bytes consumed; callers add this to their own position, as every d* method
		// here does.
		return pos - inOff;
	}
		
	
	public int dPBES2Param(byte buf[], int inOff) throws KSException
	{
		int pos = inOff;
		KSDerType dt = null;

		dt = KSDer.dSEQUENCE(buf, pos); pos+=dt.ret;
		// The key derivation function comes before the encryption scheme, and each call advances
		// pos past its own SEQUENCE.
		pos += dKeyDerivationFunc(buf, pos);
		pos += dEncryptionScheme(buf, pos);

		return pos - inOff;
	}
	
	
	public int dKeyDerivationFunc(byte buf[], int inOff) throws KSException
	{
		int pos = inOff;
		KSDerType dt = null;

		dt = KSDer.dSEQUENCE(buf, pos); pos+=dt.ret;
		dt = KSDer.dOBJECTIDENTIFIER(buf, pos); pos+=dt.ret;
		byte oid[] = dt.dest;

		// PBKDF2 parameters share the salt, iteration and optional key-length layout, so
		// dPBESParam reads them and overwrites mSalt and mIteration.
		if(KSDer.byteCompare(oid, 0, KSOid.idPBKDF2, 2, oid.length)==0)
			pos += dPBESParam(buf, pos);
		else
			throw new KSException("Oid is not PBKDF2");

		return pos - inOff;
	}
	
	
	public int dEncryptionScheme(byte buf[], int inOff) throws KSException
	{
		int pos = inOff;
		KSDerType dt = null;

		dt = KSDer.dSEQUENCE(buf, pos); pos+=dt.ret;
		dt = KSDer.dOBJECTIDENTIFIER(buf, pos); pos+=dt.ret;
		byte oid[] = dt.dest;

		if(KSDer.byteCompare(oid, 0, KSOid.pbeWithSHA1AndARIA, 2, oid.length)==0)
		{
			mEncryptionSchemeId = KSPkcs5.PKCS5OID_PBEWithSHA1AndARIA;
		}
		else if(KSDer.byteCompare(oid, 0, KSOid.pbeWithSHA1AndSEED, 2, oid.length)==0)
		{
			mEncryptionSchemeId = KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED;
		}
		else if(KSDer.byteCompare(oid, 0, KSOid.pbeWithSHA1AndSEED1, 2, oid.length)==0)
		{
			mEncryptionSchemeId = KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED1;
		}
		else if(KSDer.byteCompare(oid, 0, KSOid.pbeWith3KeyTDES, 2, oid.length)==0)
		{
			mEncryptionSchemeId = KSPkcs5.PKCS5OID_PBEWithSHA1AndTDES;
		}
		else
			throw new KSException("Not supported EncryptionAlgorithm");


		// The scheme's parameter is read as an OCTET STRING and kept as the IV passed to KSPkcs5
		// for PBES2.
		dt = KSDer.dOCTETSTRING(buf, pos); pos+=dt.ret;
		mIv = dt.dest;
		
		return pos - inOff;
	}
	
	
	public byte []EncryptedData(byte []privateKeyInfo, byte []pwd) throws KSException
	{
		byte []encryptedData = null;

		// Only the two SEED PBES1 ids and PBES2 encrypt here; any other id, such as ARIA or the
		// PKCS#12 KDF left by a decode, returns null.
		if(mAlgorithmId == KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED
		|| mAlgorithmId == KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED1)
		{
			KSPkcs5 p5 = new KSPkcs5();
			encryptedData = p5.Pbes1Encrypt(privateKeyInfo, pwd, mSalt, mIteration);
		}
		else if(mAlgorithmId == KSPkcs5.PKCS5OID_PBES2)
		{
			// mIv is set only by dEncryptionScheme, so this branch uses the IV from a previously
			// decoded PBES2 structure.
			KSPkcs5 p5 = new KSPkcs5(mIv);
			encryptedData = p5.Pbes2Encrypt(privateKeyInfo, pwd, mSalt, mIteration);
		}
		else
		{
			return null;
		}

		return KSDer.OCTETSTRING(encryptedData);
	}
	
	
	private byte []mIv;
	private int mEncryptionSchemeId;
	public byte []dEncryptedData(byte []buf, int inOff, byte []pwd) throws KSException
	{
		int pos=inOff;
		KSDerType dt = null;
		byte []privateKeyInfo = null;

		dt = KSDer.dOCTETSTRING(buf, pos); pos+=dt.ret;
		byte []encValue = dt.dest;

		// Unlike encryption, ARIA PBES1 is accepted here, and each branch tells KSPkcs5 the id
		// through setAlgorithmId.
		if(mAlgorithmId == KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED ||
		   mAlgorithmId == KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED1 ||
		   mAlgorithmId == KSPkcs5.PKCS5OID_PBEWithSHA1AndARIA)
		{
			KSPkcs5 p5 = new KSPkcs5();
			p5.setAlgorithmId(mAlgorithmId);
			privateKeyInfo = p5.Pbes1Decrypt(encValue, pwd, mSalt, mIteration);
		}
		else if(mAlgorithmId == KSPkcs5.PKCS5OID_PBES2)
		{
			KSPkcs5 p5 = new KSPkcs5(mIv);
			// For PBES2, the cipher comes from mEncryptionSchemeId set in dEncryptionScheme, not
			// from mAlgorithmId.
			p5.setAlgorithmId(mEncryptionSchemeId);
			privateKeyInfo = p5.Pbes2Decrypt(encValue, pwd, mSalt, mIteration);
		}
		else if(mAlgorithmId == KSPkcs5.PKCS5OID_PKCS12KDF)
		{
			KSPkcs5 p5 = new KSPkcs5();
			p5.setAlgorithmId(mAlgorithmId);
			privateKeyInfo = p5.Pbes1Decrypt(encValue, pwd, mSalt, mIteration);
		}
		else
			throw new KSException("Not supported EncryptionAlgorithm");
		
		return privateKeyInfo;
	}


	public void setAlgorithmId(int id)
	{
		mAlgorithmId = id;
	}
	
	public int getAlgorithmId()
	{
		return mAlgorithmId;
	}
}
