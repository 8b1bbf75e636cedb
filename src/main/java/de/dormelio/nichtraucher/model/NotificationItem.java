package de.dormelio.nichtraucher.model;

/**
 * Holds one notification (who answered, their picture id, when, on which post) and one entry's
 * contact details. The three callbacks below have empty bodies, so calling them has no effect.
 */
public class NotificationItem {

	private String id;
	private String name;
	private String image;
	private String date;
	private String postId;
	private String postText;
	private String userId;
	private String email;
	private String avatarUrl;
	private String phoneNumber;
	private String nickname;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageId() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/** The time in epoch milliseconds, as a decimal string; the adapter also sends it as the notification id. */
	public String getTimestamp() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public void setPostText(String postText) {
		this.postText = postText;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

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
