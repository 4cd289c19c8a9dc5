/*
 * Holds the content uri of the outgoing-number filter table, which DBProvider serves at
 * com.belvarex.db under the same table name.
 */
package com.belvarex.api;

import android.net.Uri;

/**
 * Content uris of the SIP side of the app's provider.
 */
public class SipManager {

	public static final String FILTERS_TABLE = "outgoing_filters";

	/**
	 * Outgoing number filters: columns _id, account (the account id), priority (lower runs first),
	 * matches (a regular expression the whole number must match) and replace (its replacement).
	 */
	public static final Uri FILTER_URI = Uri.parse("content://com.belvarex.db/" + FILTERS_TABLE);
}
