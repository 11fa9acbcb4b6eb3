package com.selvetra.qrrelay;

/**
 * The relay address from the QR code and the one query parameter sent to it.
 */
class ReqInfoBean {
	private String address;
	private String name;
	private String value;

	String getAddress() {
		return address;
	}

	void setAddress(String address) {
		this.address = address;
	}

	String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	String getValue() {
		return value;
	}

	void setValue(String value) {
		this.value = value;
	}
}
