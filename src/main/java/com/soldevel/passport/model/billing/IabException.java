package com.soldevel.passport.model.billing;

/**
 * Thrown by IabHelper's blocking calls when they fail; carries the IabResult.
 */
public class IabException extends Exception {
	private static final long serialVersionUID = 1L;

	IabResult m_result;

	public IabException(IabResult result) {
		// The message is the result's text, so a logged exception shows the response code.
		super(result.toString());
		m_result = result;
	}

	public IabResult getResult() {
		return m_result;
	}
}
