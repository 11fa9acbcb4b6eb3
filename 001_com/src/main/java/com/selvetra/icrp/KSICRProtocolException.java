package com.selvetra.icrp;

import com.selvetra.ks.KSUtil;

/**
 * Carries one of KSICRProtocolTools' CODE_ERR_* codes; the message is the translator's text for it
 * followed by the code in brackets.
 */
public class KSICRProtocolException extends Exception {
	private static final long serialVersionUID = 1L;

	public KSICRProtocolException(String errorCode) {
		super(errorCode);
	}

	@Override
	public String getMessage() {
		return KSUtil.getTranslator().TranslateICRPErrorMessage(super.getMessage()) + "[" + super.getMessage() + "]";
	}
}
