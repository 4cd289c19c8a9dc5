/*
 * A mutable holder for one number's ids and text. The edit adapter writes contactPhone as the user
 * types.
 */
package com.belvarex.ui.contacts;

/**
 * One number on the create/edit contact screen. id is the number's Data row id in the system
 * contacts, which is also its _id in the contacts_phone table; it is empty for a new number.
 */
public class Bean_contactsPhones {

	private String id;
	private String contactsId;
	/**
	 * Null until set. The edit adapter turns null into "" when the row is first shown.
	 */
	private String contactPhone;
	private String extensionId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setContactsId(String contactsId) {
		this.contactsId = contactsId;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public void setExtensionId(String extensionId) {
		this.extensionId = extensionId;
	}
}
