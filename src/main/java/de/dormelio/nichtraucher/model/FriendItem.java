package de.dormelio.nichtraucher.model;

/**
 * One entry of the friends list: the friend's user id, display name and picture id ("0" = none).
 */
public class FriendItem {
	private String id;
	private String name;
	private String image;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the value set by setName.
	 */
	public String getDisplayName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the value set by setImage; "0" means the friend has no picture.
	 */
	public String getImageIdUser() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
