// Stand-in for the Facebook Android SDK's error type for a failed sign-in dialog.
package com.lanvovo.facebook;

public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
