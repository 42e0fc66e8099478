package com.soldevel.passport.model.billing;

/**
 * The outcome of an in-app billing call: a Google Play response code (0 is OK) or one of IabHelper's
 * own negative codes, with a message.
 */
public class IabResult {
	int m_response;
	String m_message;

	public IabResult(int response, String message) {
		m_response = response;
		// The code is appended to the message. For example, IabResult(-1005, "User canceled.")
		// stores "User canceled. (response: -1005)".
		m_message = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return m_response;
	}

	public boolean isSuccess() {
		return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + m_message;
	}
}
