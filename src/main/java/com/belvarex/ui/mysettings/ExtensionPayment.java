/*
 * A read-only holder that Gson fills by field name. A missing id reads as 0 and missing strings as
 * null.
 */
package com.belvarex.ui.mysettings;

/**
 * A payee account bound to the user, from the server's "extensionPayments" array (Gson).
 */
public class ExtensionPayment {

	private long id;
	private String accountName;
	private String account;

	public long getId() {
		return id;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getAccount() {
		return account;
	}
}
