/*
 * Moves the user's SIP account between the provider's accounts table and a plain object. The
 * private cursor constructor reads a row through null-tolerant column helpers. getDbContentValues
 * writes the same columns back, joining proxies with the separator the constructor splits on. The
 * static helpers turn contacts and contacts_phone rows into beans, and read and update the user's
 * own contacts row and account 1. formatCalleeNumber uses the account's reg_uri to complete a bare
 * number into a SIP contact.
 */
package com.belvarex.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.ui.beans.Bean_extension_phones;
import com.belvarex.ui.contacts.PinyinUtils;
import com.belvarex.utils.contacts.SipContacts;

/**
 * The user's SIP account (a row of the accounts table, id 1 after the first login) and helpers
 * between the provider's rows and the beans.
 */
public class SipProfile {

	public static final String ACCOUNTS_TABLE = "accounts";
	public static final Uri ACCOUNT_URI = Uri.parse("content://com.belvarex.db/" + ACCOUNTS_TABLE);
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://com.belvarex.db/" + ACCOUNTS_TABLE + "/");

	// Proxies are kept in one column, joined by this separator
	private static final String PROXIES_SEPARATOR = "|";

	/**
	 * -1 marks an account not yet stored. getDbContentValues then leaves id out, so the table's
	 * AUTOINCREMENT key assigns it on insert.
	 */
	public long id = -1;
	public String wizard;
	public String display_name;
	public String acc_id;
	public String reg_uri;
	public String[] proxies;
	public String realm;
	public String username;
	// the password
	public String data;
	public String scheme;
	public int datatype;
	public int transport;
	public boolean use_rfc5626 = true;
	public String rfc5626_instance_id;
	public String extentsion_id;
	public String extension_code;
	public String headImage;
	public String email;
	public String sex;
	public String firstWord;

	public SipProfile() {
	}

	/**
	 * Reads every column the cursor holds. A column missing from the projection leaves a string
	 * field null and a numeric field at its default, because getLong falls back to the value the
	 * field already has.
	 */
	private SipProfile(Cursor c) {
		id = getLong(c, "id", id);
		wizard = getString(c, "wizard");
		display_name = getString(c, "display_name");
		acc_id = getString(c, "acc_id");
		reg_uri = getString(c, "reg_uri");
		String proxy = getString(c, "proxy");
		if (!TextUtils.isEmpty(proxy)) {
			// TextUtils.split takes a regular expression, so the "|" separator is escaped;
			// unescaped, it would split between every character. For example "a|b" gives
			// {"a","b"}.
			proxies = TextUtils.split(proxy, "\\" + PROXIES_SEPARATOR);
		}
		realm = getString(c, "realm");
		username = getString(c, "username");
		data = getString(c, "data");
		scheme = getString(c, "scheme");
		datatype = (int) getLong(c, "datatype", datatype);
		transport = (int) getLong(c, "transport", transport);
		// Stored as 0 or 1, and any other number reads as false. A missing or NULL column keeps
		// the default true.
		use_rfc5626 = getLong(c, "use_rfc5626", use_rfc5626 ? 1 : 0) == 1;
		rfc5626_instance_id = getString(c, "rfc5626_instance_id");
		extentsion_id = getString(c, "extensionId");
		extension_code = getString(c, "extensionCode");
		headImage = getString(c, "headImage");
		email = getString(c, "email");
		sex = getString(c, "sex");
		firstWord = getString(c, "firstword");
	}

	/** The column's text, or null when the cursor does not hold the column. */
	private static String getString(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return index < 0 ? null : c.getString(index);
	}

	/**
	 * Returns def both when the column is absent from the cursor and when it holds SQL NULL, so
	 * each caller picks its own fallback.
	 */
	private static long getLong(Cursor c, String column, long def) {
		int index = c.getColumnIndex(column);
		return index < 0 || c.isNull(index) ? def : c.getLong(index);
	}

	/**
	 * The account as a row of the accounts table. The id goes in only once it is set.
	 */
	public ContentValues getDbContentValues() {
		ContentValues args = new ContentValues();
		if (id != -1) {
			args.put("id", id);
		}
		args.put("wizard", wizard);
		args.put("display_name", display_name);
		args.put("acc_id", acc_id);
		args.put("reg_uri", reg_uri);
		// The plain separator is the inverse of the escaped split in the cursor constructor. Null
		// proxies store NULL, which reads back as null proxies.
		args.put("proxy", proxies == null ? null : TextUtils.join(PROXIES_SEPARATOR, proxies));
		args.put("realm", realm);
		args.put("username", username);
		args.put("data", data);
		args.put("scheme", scheme);
		args.put("datatype", datatype);
		args.put("transport", transport);
		args.put("use_rfc5626", use_rfc5626 ? 1 : 0);
		args.put("rfc5626_instance_id", rfc5626_instance_id);
		args.put("extensionId", extentsion_id);
		args.put("extensionCode", extension_code);
		args.put("headImage", headImage);
		args.put("email", email);
		args.put("sex", sex);
		args.put("firstword", firstWord);
		return args;
	}

	/**
	 * Reads the account with this id (all columns for a null projection); null when there is none.
	 */
	public static SipProfile getProfileFromDbId(Context ctxt, long profileId, String[] projection) {
		// A single-row uri, so the provider adds id=? to the null selection.
		Cursor c = ctxt.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, profileId),
				projection, null, null, null);
		SipProfile account = null;
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					account = new SipProfile(c);
				}
			} finally {
				c.close();
			}
		}
		return account;
	}

	/**
	 * Turns a number to call into a SIP contact. A number without a domain goes to the account's
	 * own server, with the scheme and "host:port" of its registration uri.
	 */
	public SipUri.ParsedSipContactInfos formatCalleeNumber(String fuzzyNumber) {
		// A plain number such as "123" parses with an empty domain and the default scheme "sip".
		SipUri.ParsedSipContactInfos finalCallee = SipUri.parseSipContact(fuzzyNumber);
		// A number is completed only when it has no domain and the account has a registration uri.
		// Otherwise the parse result is returned as it is.
		if (TextUtils.isEmpty(finalCallee.domain) && !TextUtils.isEmpty(reg_uri)) {
			// Splits at the first colon. For reg_uri "sip:host:5060" the scheme becomes "sip" and
			// the domain "host:5060".
			int colon = reg_uri.indexOf(':');
			finalCallee.scheme = reg_uri.substring(0, colon);
			finalCallee.domain = reg_uri.substring(colon + 1);
			// The user part is percent-escaped only on this path. A contact that already had a
			// domain keeps its user as parsed.
			finalCallee.userName = SipUri.encodeUser(finalCallee.userName);
		}
		return finalCallee;
	}

	/**
	 * A contacts row as a bean; columns the cursor does not hold stay unset.
	 */
	public static Bean_extension transCursor2Bean_extension(Context ctxt, Cursor c) {
		Bean_extension be = new Bean_extension();
		// A missing or NULL _id gives 0. The two flags below are true only when the stored value
		// is exactly 1.
		be.setId((int) getLong(c, SipContacts._ID, 0));
		be.setRealName(getString(c, SipContacts.REAL_NAME));
		be.setUserName(getString(c, SipContacts.USER_NAME));
		be.setFirstWord(getString(c, SipContacts.FIRSTWORD));
		be.setPhoneNumber(getString(c, SipContacts.PHONE_NUMBER));
		be.setExtensionCode(getString(c, SipContacts.EXTENSION_CODE));
		be.setExtensionId(getString(c, SipContacts.EXTENSION_ID));
		be.setEmail(getString(c, SipContacts.EMAIL));
		be.setHeadImage(getString(c, SipContacts.HEAD_IMAGE));
		be.setDomain(getString(c, SipContacts.DOMAIN));
		be.setSex(getString(c, SipContacts.SEX));
		be.setGesture(getString(c, SipContacts.GESTURE));
		be.setFreemark(getLong(c, SipContacts.FREE_MARK, 0) == 1);
		be.setNew(getLong(c, SipContacts.ISNEW, 0) == 1);
		return be;
	}

	/**
	 * A contacts_phone row as a bean.
	 */
	public static Bean_extension_phones transCursor2Bean_extension_phones(Context ctxt, Cursor c) {
		Bean_extension_phones be = new Bean_extension_phones();
		// Every field is copied as text, and a column absent from the cursor leaves null.
		be.setContactsId(getString(c, "contacts_id"));
		be.setPhoneNumber(getString(c, "phone_number"));
		be.setExtensionId(getString(c, "extension_id"));
		be.setGesture(getString(c, "gesture"));
		be.setPhoneType(getString(c, "phone_type"));
		return be;
	}

	/**
	 * The user's own row of the contacts table (isuser = 1), which the contacts copy writes from the
	 * account; null before the first copy.
	 */
	public static Bean_extension getMyInfoFromContacts(Context ctxt) {
		// Selects the contacts rows flagged isuser = 1. If more than one matches, only the first
		// is read.
		Cursor c = ctxt.getContentResolver().query(SipContacts.CONTACTS_URI_BASE, null,
				SipContacts.ISUSER + "=?", new String[] { "1" }, null);
		Bean_extension be = null;
		if (c != null) {
			// The cursor is closed only on the normal path; nothing here catches an exception.
			if (c.moveToFirst()) {
				be = transCursor2Bean_extension(ctxt, c);
			}
			c.close();
		}
		return be;
	}

	/**
	 * Writes one edit of the user's own profile into their contacts row: "headImage" writes the
	 * head image; "realName" is the name and e-mail form, saved together, so it writes the name
	 * with its sort key and the e-mail. Returns the number of rows changed.
	 */
	public static int updateLocalContacts(Context ctxt, Bean_extension be, String column) {
		ContentValues values = new ContentValues();
		// Any column other than the real-name one, not only "headImage", falls to the head-image
		// branch.
		if (SipContacts.REAL_NAME.equals(column)) {
			values.put(SipContacts.REAL_NAME, be.getRealName());
			// firstword is recomputed from the new name, so it never lags behind realName.
			values.put(SipContacts.FIRSTWORD, PinyinUtils.getPingYin(be.getRealName()));
			values.put(SipContacts.EMAIL, be.getEmail());
		} else {
			values.put(SipContacts.HEAD_IMAGE, be.getHeadImage());
		}
		// Updates every isuser = 1 row. The provider then notifies observers of the whole contacts
		// table.
		return ctxt.getContentResolver().update(SipContacts.CONTACTS_URI_BASE, values,
				SipContacts.ISUSER + "=?", new String[] { "1" });
	}

	/**
	 * Writes the user's name, e-mail and head image into account 1. Returns the rows changed.
	 */
	public static int updateLocalAccount(Context ctxt, Bean_extension be) {
		ContentValues values = new ContentValues();
		values.put("display_name", be.getRealName());
		// Same derivation as updateLocalContacts, so the account's and the contacts row's
		// firstword agree for one name.
		values.put("firstword", PinyinUtils.getPingYin(be.getRealName()));
		values.put("email", be.getEmail());
		values.put("headImage", be.getHeadImage());
		// Targets the fixed id 1 with no selection, so exactly that row changes, or none before
		// any account exists.
		return ctxt.getContentResolver().update(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, 1L), values,
				null, null);
	}
}
