/*
 * Reports a QR relay failure with a message that is a decimal code or server text.
 */
package com.selvetra.qrrelay;

public class QRRelayException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public QRRelayException() {
	}

	public QRRelayException(String arg) {
		super(arg);
	}
	
	public QRRelayException(int i) {
		super(Integer.toString(i));
	}
}
