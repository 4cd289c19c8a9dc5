/*
 * Holds one phone entry of a contact: contact id, phone number, extension id, gesture string and
 * phone type, each with a getter and setter. Three of these fields are also public, so they can be
 * read or written without the accessors.
 */
package com.belvarex.ui.beans;

public class Bean_extension_phones{

	private String contactsId;
	public String phoneNumber;
	public String extensionId;
	public String gesture;
	private String phoneType;

	public String getContactsId() {
		return contactsId;
	}

	public void setContactsId(String contactsId) {
		this.contactsId = contactsId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getExtensionId() {
		return extensionId;
	}

	public void setExtensionId(String extensionId) {
		this.extensionId = extensionId;
	}

	public String getGesture() {
		return gesture;
	}

	public void setGesture(String gesture) {
		this.gesture = gesture;
	}

	public String getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}

}
