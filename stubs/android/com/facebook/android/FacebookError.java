// Stand-in for the Facebook SDK's FacebookError (sign-in service not rebuilt here): an error
// the service reports, with its message.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
