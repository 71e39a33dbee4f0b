// Stand-in for the Facebook Android SDK's error type for a failed Graph or sign-in call.
package com.lanvovo.facebook;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
