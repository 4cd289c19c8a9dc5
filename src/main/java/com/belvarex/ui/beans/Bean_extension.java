/*
 * Holds one extension's data as plain fields with getters and setters. Nothing is checked or
 * converted on the way in. clear() puts every field back to its starting value, so a single
 * instance can be filled again and again without one row's values reaching the next.
 */
package com.belvarex.ui.beans;

/**
 * One extension (a contact or the user). Gson fills it from the server's "extension" and
 * "extensions" JSON, whose names are these field names; the contacts rows are read into it too.
 */
public class Bean_extension extends Base_extension {

	/**
	 * A fixed serialVersionUID stops Java serialization from deriving one from the class shape, so
	 * field changes alone don't change it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 0 means no id. clear() writes it back, and it is also the value a new bean starts with.
	 */
	private int id;
	private String realName;
	private String userName;
	private String extensionCode;
	private String extensionId;
	private String phoneNumber;
	private String email;
	private String headImage;
	// "host:port"
	private String domain;
	private String sex;
	private String password;
	private String gesture;
	private String firstWord;
	/**
	 * Like isNew, it is false after clear(), the same as in a new bean.
	 */
	private boolean freemark;
	/**
	 * Reached through isNew() and setNew(boolean), the accessor names of a boolean property.
	 */
	private boolean isNew;

	/**
	 * Empties every field, so one bean can be reused for each row of an export.
	 */
	public void clear() {
		// Each field goes back to its Java default (0, null or false). A cleared bean therefore
		// reads exactly like a new one, and a field a row leaves unset can't keep the previous
		// row's value.
		id = 0;
		realName = null;
		userName = null;
		extensionCode = null;
		extensionId = null;
		phoneNumber = null;
		email = null;
		headImage = null;
		domain = null;
		sex = null;
		password = null;
		gesture = null;
		firstWord = null;
		freemark = false;
		isNew = false;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getExtensionCode() {
		return extensionCode;
	}

	public void setExtensionCode(String extensionCode) {
		this.extensionCode = extensionCode;
	}

	public String getExtensionId() {
		return extensionId;
	}

	public void setExtensionId(String extensionId) {
		this.extensionId = extensionId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getHeadImage() {
		return headImage;
	}

	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getPassword() {
		return password;
	}

	public String getGesture() {
		return gesture;
	}

	public void setGesture(String gesture) {
		this.gesture = gesture;
	}

	public String getFirstWord() {
		return firstWord;
	}

	public void setFirstWord(String firstWord) {
		this.firstWord = firstWord;
	}

	public boolean isFreemark() {
		return freemark;
	}

	public void setFreemark(boolean freemark) {
		this.freemark = freemark;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
}
