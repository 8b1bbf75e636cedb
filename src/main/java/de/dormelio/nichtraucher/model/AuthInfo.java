/*
 * Holds a user's id, display name and access token as plain mutable fields with no checks; each
 * getter returns null until its setter has run.
 */
package de.dormelio.nichtraucher.model;

public class AuthInfo {
	private String userId;
	private String userName;
	private String accessToken;


	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
