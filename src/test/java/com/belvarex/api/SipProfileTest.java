/*
 * Robolectric tests for the local account row. loginProfile builds a filled SipProfile, and its
 * getDbContentValues are inserted at ACCOUNT_URI. The tests then read that row back through
 * SipProfile, through a raw cursor and through DBManager, and either delete it or edit it together
 * with the user's contacts row. Every test inserts its own row with id 1 into the database of its
 * own Robolectric application, so no state carries over between tests. formatCalleeNumber needs no
 * database and is checked on its own.
 */
package com.belvarex.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belvarex.database.DBManager;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.utils.contacts.SipContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SipProfileTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** The account as the first login builds it. */
	private static SipProfile loginProfile() {
		SipProfile account = new SipProfile();
		account.extentsion_id = "1001";
		account.extension_code = "13900000000";
		account.display_name = "李四";
		// The user part goes through SipUri.encodeUser. Plain digits come out unchanged, as the
		// read at 57 shows.
		account.acc_id = "<sips:" + SipUri.encodeUser("13900000000") + "@sip.example>";
		account.reg_uri = "sips:sip.example:5061";
		// The only proxy is the registrar URI, so it reads back as a one-element array.
		account.proxies = new String[] { account.reg_uri };
		account.realm = "*";
		account.firstWord = "lisi";
		account.username = "13900000000";
		account.headImage = "head_3";
		account.email = "li@example.com";
		account.sex = "1";
		account.data = "secret";
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport = 3;
		account.wizard = "BASIC";
		// Id 1 is the key that both the read at 55 and the delete at 78 use.
		account.id = 1;
		return account;
	}

	@Test
	public void accountRowAndBack() {
		context.getContentResolver().insert(SipProfile.ACCOUNT_URI, loginProfile().getDbContentValues());

		// Reading by db id checks that each field survives the column mapping, including the
		// proxies array and extentsion_id.
		SipProfile read = SipProfile.getProfileFromDbId(context, 1L, null);
		assertEquals(1, read.id);
		assertEquals("<sips:13900000000@sip.example>", read.acc_id);
		assertArrayEquals(new String[] { "sips:sip.example:5061" }, read.proxies);
		assertEquals("secret", read.data);
		assertEquals(3, read.transport);
		assertEquals("1001", read.extentsion_id);
		assertEquals("lisi", read.firstWord);

		// SipHome finds the wizard's account by the "id" column
		Cursor c = context.getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] { "id" }, "wizard=?",
				new String[] { "BASIC" }, null);
		// The result of moveToFirst is not checked, so a missing row surfaces as a failing getLong
		// below.
		c.moveToFirst();
		assertEquals(1L, c.getLong(c.getColumnIndex("id")));
		c.close();

		// the user as the screens read them: the extension code is their number
		Bean_extension me = DBManager.getInstance(context).getUserBean();
		assertEquals("李四", me.getRealName());
		assertEquals("13900000000", me.getPhoneNumber());
		// queryExtensionId returns the extentsion_id of the stored account.
		assertEquals("1001", DBManager.getInstance(context).queryExtensionId());

		// unbinding deletes account 1
		context.getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1L), null, null);
		// After the delete, all three readers return null, so DBManager reads from this same
		// account row.
		assertNull(SipProfile.getProfileFromDbId(context, 1L, null));
		assertNull(DBManager.getInstance(context).getUserBean());
		assertNull(DBManager.getInstance(context).queryExtensionId());
	}

	@Test
	public void calleeGoesToTheAccountServer() {
		SipProfile account = loginProfile();
		// The space becomes %20, and the host and port come from reg_uri "sips:sip.example:5061".
		// With no name given, the display name is the empty string, not null.
		SipUri.ParsedSipContactInfos callee = account.formatCalleeNumber("010 1234");
		assertEquals("sips:010%201234@sip.example:5061", callee.getReadableSipUri());
		assertEquals("", callee.displayName);

		// A full name-addr keeps its own host instead of going to the account server. The quoted
		// name is pulled out, and toString gives back the input unchanged.
		callee = account.formatCalleeNumber("\"Bob\" <sip:77@other.example>");
		assertEquals("Bob", callee.displayName);
		assertEquals("\"Bob\" <sip:77@other.example>", callee.toString());
	}

	@Test
	public void profileEditsReachBothTables() {
		context.getContentResolver().insert(SipProfile.ACCOUNT_URI, loginProfile().getDbContentValues());
		// This returns null while only the account row exists, so it reads the contacts row marked
		// isuser 1.
		assertNull(SipProfile.getMyInfoFromContacts(context));
		ContentValues self = new ContentValues();
		self.put("realName", "李四");
		self.put("firstword", "lisi");
		self.put("extensionCode", "13900000000");
		self.put("extensionId", "1001");
		self.put("isuser", 1);
		context.getContentResolver().insert(SipContacts.CONTACTS_URI_BASE, self);

		Bean_extension me = SipProfile.getMyInfoFromContacts(context);
		assertEquals("1001", me.getExtensionId());
		me.setRealName("王五");
		me.setEmail("wang@example.com");
		// The third argument names the edited field. The update touches one row, and the firstword
		// is rewritten to the pinyin of the new name, as 120 shows.
		assertEquals(1, SipProfile.updateLocalContacts(context, me, "realName"));
		// The same bean also updates the account row, which 122 and 123 confirm for the name and
		// the email.
		assertEquals(1, SipProfile.updateLocalAccount(context, me));
		me.setHeadImage("/x/1.jpg");
		assertEquals(1, SipProfile.updateLocalContacts(context, me, "headImage"));

		// A fresh read shows that every edit landed in the user's contacts row.
		me = SipProfile.getMyInfoFromContacts(context);
		assertEquals("王五", me.getRealName());
		assertEquals("wang@example.com", me.getEmail());
		assertEquals("wangwu", me.getFirstWord());
		assertEquals("/x/1.jpg", me.getHeadImage());
		assertEquals("王五", DBManager.getInstance(context).getUserBean().getRealName());
		assertEquals("wang@example.com", SipProfile.getProfileFromDbId(context, 1L, null).email);
	}
}
