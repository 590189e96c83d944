// Stand-in for the Facebook SDK's DialogError (sign-in service not rebuilt here): a failure
// of a Facebook dialog, with its message.
package com.facebook.android;

public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
