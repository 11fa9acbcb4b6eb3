package com.selvetra.qrrelay;

/**
 * The decrypted QR payload: type, version, service code, relay URL, auth number and the SEED key
 * of the relay's reply.
 */
class QRByteDataBean {
	private byte type;
	private byte version;
	private byte serviceCode;
	private byte[] url;
	private byte[] authNumber;
	private byte[] key;

	void setType(byte type) {
		this.type = type;
	}

	void setVersion(byte version) {
		this.version = version;
	}

	void setServiceCode(byte serviceCode) {
		this.serviceCode = serviceCode;
	}

	byte[] getUrl() {
		return url;
	}

	void setUrl(byte[] url) {
		this.url = url;
	}

	byte[] getAuthNumber() {
		return authNumber;
	}

	void setAuthNumber(byte[] authNumber) {
		this.authNumber = authNumber;
	}

	byte[] getKey() {
		return key;
	}

	void setKey(byte[] key) {
		this.key = key;
	}
}
