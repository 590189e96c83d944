/*
 * A plain holder passed between Twitter, which fills it from the access token, and
 * TwitterSessionStore, which saves or restores its two fields.
 */
package com.first.tailgate.twitter;

/**
 * Twitter OAuth access token and token secret.
 * 
 */
public class OAuthDTO {

	private String token;
	private String tokenSecret;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}
}
