/*
 * Wraps one DER certificate held in memory together with the directory and file paths of its
 * signing certificate and key, and answers display and file questions about it. Parsed fields come
 * from a KSX509Util built over the bytes in the constructor, and most getters delegate to it. The
 * KSSha1 digest is computed once in the constructor and kept for getCertHashHex. For certificates
 * that isGPKI reports as non-GPKI, the path getters fall back to fixed file names under dirPath.
 * The file readers return null instead of throwing when a file is absent or unreadable.
 */
package com.selvetra.ks;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class KSCertificate {
	private String	dirPath;
	private String	certPath;
	private String	keyPath;

	private String	policy;

	private String	subjectName;

	private String	issuerName;

	private String	expiredTime;

	private boolean	isExpired;

	private byte[]	certHash;
	private byte[]	certByteArray;

	KSX509Util		ksx509Util = null;

	// Constructor
	public KSCertificate(byte[] certByteArray, String dirPath, String certPath, String keyPath)
			throws KSException {
		this.certByteArray = certByteArray;
		ksx509Util = new KSX509Util(this.certByteArray);
		this.dirPath = dirPath;
		this.certPath = certPath;
		this.keyPath = keyPath;

		KSSha1 sha1 = new KSSha1();
		certHash = sha1.digest(certByteArray);
	}

	/**
	 * keyPath and certPath are still null at this point, so both are always set to signPri.key and
	 * signCert.der under dirPath.
	 */
	public KSCertificate(byte[] certByteArray, String dirPath) throws KSException {
		this.certByteArray = certByteArray;
		ksx509Util = new KSX509Util(this.certByteArray);
		this.dirPath = dirPath;
		if (keyPath == null) {
			keyPath = dirPath + "/signPri.key";
		}
		if (certPath == null) {
			certPath = dirPath + "/signCert.der";
		}

		KSSha1 sha1 = new KSSha1();
		certHash = sha1.digest(certByteArray);
	}

	/**
	 * GPKI certificates are located by their certificate file, others by their directory.
	 */
	public String getPath() {
		String resultPath = "";
		if (ksx509Util.isGPKI()) {
			resultPath = certPath;
		} else {
			resultPath = dirPath;
		}
		return resultPath;
	}

	public String getDirPath() {
		return dirPath;
	}

	public String getCertPath() {
		// Some stored paths are rebuilt from dirPath: those that are null or contain the text
		// "null", as a path built by concatenating a null part would. This happens unless the
		// certificate is GPKI. A GPKI certificate, or a KSException from that check, keeps the
		// stored value, which may be null.
		if (certPath == null || certPath.contains("null")) {
			try {
				if (!isGPKI()) {
					return dirPath + "/signCert.der";
				}
			} catch (KSException e) {
				return certPath;
			}
		}
		return certPath;
	}

	public String getKeyPath() {
		if (keyPath == null || keyPath.contains("null")) {
			try {
				if (!isGPKI()) {
					return dirPath + "/signPri.key";
				}
			} catch (KSException e) {
				return keyPath;
			}
		}
		return keyPath;
	}

	/**
	 * Any failure from the parser falls back to one of two fixed labels, chosen by whether dirPath
	 * contains "KISA". This includes a null policy, which the next line turns into an exception.
	 * The result is also kept in the policy field.
	 */
	public String getPolicy() {
		try {
			policy = ksx509Util.getPolicy();
			if (policy == null) throw new Exception();
		} catch (Exception ex) {
			if (dirPath.indexOf("KISA") != -1) {
				policy = "최상위CA";
			} else {
				policy = "공인CA";
			}
		}
		return policy;
	}

	/**
	 * Unlike getPolicy, only a KSException triggers the fallback label; a null from the parser is
	 * returned as is.
	 */
	public String getPolicyNumString() {
		try {
			policy = ksx509Util.getPolicyNumString();
		} catch (KSException e) {
			if (dirPath.indexOf("KISA") != -1) {
				policy = "최상위CA";
			} else {
				policy = "공인CA";
			}
		}
		return policy;
	}

	public String getSubjectName() {
		subjectName = ksx509Util.getSubjectNameOnly();
		// Encodes and decodes with the platform default charset, so the result equals the input
		// only when that charset can represent every character.
		return new String(subjectName.getBytes());
	}

	public String getIssuerName() {
		try {
			issuerName = ksx509Util.getIssuerOrg();
		} catch (UnsupportedEncodingException e) {
			// An encoding failure yields the four-letter text "null", not a null reference.
			issuerName = "null";
		}
		return issuerName;
	}

	public String getIssuerOrg() {
		return getIssuerName();
	}

	public String getSubjectDn() {
		return ksx509Util.getSubjectDn();
	}

	public String getIssuerDn() {
		return ksx509Util.getIssuerDn();
	}

	/**
	 * Takes the text after the first '=' of the first comma-separated part of the issuer DN: for
	 * "CN=Root CA,O=Org" it returns "Root CA". A value holding a further '=' is cut there, since
	 * only index 1 of the split is returned.
	 */
	public String getIssuerCn() {
		issuerName = ksx509Util.getIssuerDn();

		String[] issuerCnArray = issuerName.split("\\,");

		String issuerCn = issuerCnArray[0];

		String[] finalIssuerCnArray = issuerCn.split("\\=");

		return finalIssuerCnArray[1];
	}

	/**
	 * 유효기간 만료일을 yyyy.MM.dd 형식의 문자열로 반환한다.
	 * 
	 * @return expiredTime (String)
	 */
	public String getExpiredTime() {
		Calendar expirationDate = ksx509Util.getExpirationDate();

		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());

		return format.format(expirationDate.getTime());
	}

	/**
	 * 유효기간 만료 체크 메소드. 만료일이 현재(UTC) 시각 이후가 아니면 true를 반환한다.
	 * 
	 * @return boolean
	 */
	public boolean isExpired() {
		Calendar expirationDate = ksx509Util.getExpirationDate();
		// Calendar comparison is by instant, so the UTC zone of now does not change the result.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		if (!expirationDate.after(now)) {
			return true;
		}
		return false;
	}

	// 만료까지 남은 시간: 만료 -1, 3일 초과 1, 3일 이내 0
	public int isExpiredTime() {
		Calendar expirationDate = ksx509Util.getExpirationDate();
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long expirationTimeInMillis = expirationDate.getTimeInMillis();
		long currentTimeInMillis = now.getTimeInMillis();

		long diff = expirationTimeInMillis - currentTimeInMillis;

		if (diff < 0) {
			return -1; // 끝
		} else if (diff > 259200000L) {
			return 1; // 넘음
		} else {
			return 0; // 임박
		}
	}

	public String getCertHashHex() {
		String hash = KSHex.encodeLowerSpace(certHash);
		// Spaces between the encoded bytes become colons, so "0a 1b" is returned as "0a:1b".
		hash = hash.replace(' ', ':');
		return hash;
	}

	public String getVersion() {
		return ksx509Util.getVersion();
	}

	public String getSerialNumberInt() {
		return ksx509Util.getSerialNumberInt();
	}

	public String getSerialNumberHex() {
		return ksx509Util.getSerialNumberHex();
	}

	public String getSignatureAlgorithm() {
		return ksx509Util.getSignatureAlgorithm();
	}

	public String getNotBefore() {
		return ksx509Util.getNotBefore();
	}

	public String getNotAfter() {
		return ksx509Util.getNotAfter();
	}

	public byte[] getVidMsg() {
		return ksx509Util.getVidMsg();
	}

	public byte[] getPublicKey() {
		return ksx509Util.getSubjectPublicKey_ByteArray();
	}

	public String getPublicKey_HexLow() {
		byte[] publicKey = ksx509Util.getSubjectPublicKey_ByteArray();
		return KSHex.encodeLower(publicKey);
	}

	public String getPublicKey_HexUpper() {
		byte[] publicKey = ksx509Util.getSubjectPublicKey_ByteArray();
		return KSHex.encodeUpper(publicKey);
	}

	public String getOID() {
		return ksx509Util.getOID();
	}

	public String getOID(byte[] input) {
		return ksx509Util.getOID(input);
	}

	public byte[] getOIDBytes() {
		return ksx509Util.getOIDBytes();
	}

	public byte[] getCertByteArray() {
		return certByteArray;
	}

	public byte[] getKeyByteArray() {
		// Uses the keyPath field as stored, not getKeyPath's fallback; a missing file and a read
		// IOException both give null.
		File file = new File(keyPath);
		byte[] keyByteArray = null;
		if (file.exists()) {
			try {
				keyByteArray = KSUtil.readFile(keyPath);
			} catch (IOException e) {
				keyByteArray = null;
			}
		} else {
			keyByteArray = null;
		}
		return keyByteArray;
	}

	public byte[] getKmCertByteArray() {
		// Looks for kmCert.der in dirPath beside the signing files; null when absent or
		// unreadable.
		File file = new File(dirPath + "/kmCert.der");
		byte[] kmCertByteArray = null;
		if (file.exists()) {
			try {
				kmCertByteArray = KSUtil.readFile(dirPath + "/kmCert.der");
			} catch (IOException e) {
				kmCertByteArray = null;
			}
		} else {
			kmCertByteArray = null;
		}
		return kmCertByteArray;
	}

	public byte[] getKmKeyByteArray() {
		// Looks for kmPri.key in dirPath; null when absent or unreadable.
		File file = new File(dirPath + "/kmPri.key");
		byte[] kmKeyByteArray = null;
		if (file.exists()) {
			try {
				kmKeyByteArray = KSUtil.readFile(dirPath + "/kmPri.key");
			} catch (IOException e) {
				kmKeyByteArray = null;
			}
		} else {
			kmKeyByteArray = null;
		}
		return kmKeyByteArray;
	}

	public boolean isGPKI() throws KSException {
		// Builds a new parser over certByteArray in a local that hides the field; a KSException
		// from it reaches the caller.
		KSX509Util ksx509Util = null;
		ksx509Util = new KSX509Util(certByteArray);
		return ksx509Util.isGPKI();
	}

	public boolean isValidFormat() {
		try {
			// Reading both DNs serves as the format check: any exception from either getter means
			// false.
			@SuppressWarnings("unused")
			String test = this.getIssuerDn() + this.getSubjectDn();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean isKeyFileExist() {
		// Goes through getKeyPath, so a non-GPKI certificate with no stored key path is checked at
		// signPri.key under dirPath. The method is true only for an existing regular file.
		String path = getKeyPath();
		if (path == null) return false;
		
		File fKey = new File(path);
		return fKey.isFile();
	}
}
