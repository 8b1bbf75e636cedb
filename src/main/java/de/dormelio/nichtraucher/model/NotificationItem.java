package de.dormelio.nichtraucher.model;

/**
 * Holds one entry's contact details. The three callbacks below have empty bodies, so calling them
 * has no effect.
 */
public class NotificationItem {

	private String email;
	private String avatarUrl;
	private String phoneNumber;
	private String nickname;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void onStatusUpdate(String status) {

	}
	public void onNetworkError(String info) {

	}

	public void onSyncError(String errorText) {

	}
}
