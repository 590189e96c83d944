// Stand-in for the Google Ads SDK's AdRequest (ad service not rebuilt here): a request for an
// ad, and the reasons one can fail.
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL, NETWORK_ERROR, INTERNAL_ERROR, INVALID_REQUEST
	}
}
