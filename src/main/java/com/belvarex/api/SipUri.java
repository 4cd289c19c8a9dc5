/*
 * Parses callee strings into display name, scheme, user and domain with one regular expression,
 * and formats them back as SIP uris. SipProfile.formatCalleeNumber fills in a missing domain from
 * the account after parsing.
 */
package com.belvarex.api;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipUri {

	// ["display name"] <scheme:user@domain>, each part but the user optional
	private static final Pattern SIP_CONTACT = Pattern
			.compile("^(?:\"?([^\"<]*?)\"?\\s*<)?(?:(sips?):)?([^@<>]+)(?:@([^<>]+))?>?$");

	/**
	 * Escapes the characters a SIP user part may not hold as they are.
	 */
	public static String encodeUser(String user) {
		// Characters in the second argument stay as they are, and everything else that is not
		// alphanumeric is percent-encoded, so "a b" becomes "a%20b".
		return Uri.encode(user, "&=+$,;?/-_.!~*'()");
	}

	/**
	 * Splits a callee such as "123", "123@host" or "\"Bob\" <sips:123@host:5061>".
	 */
	public static ParsedSipContactInfos parseSipContact(String contact) {
		ParsedSipContactInfos infos = new ParsedSipContactInfos();
		// Null is matched as "", which fails the pattern because the user part needs at least one
		// character. The else branch then stores the original contact, which may be null.
		Matcher m = SIP_CONTACT.matcher(contact == null ? "" : contact.trim());
		if (m.matches()) {
			infos.displayName = m.group(1) == null ? "" : m.group(1).trim();
			// Without an explicit sip or sips, the field keeps its default "sip".
			if (m.group(2) != null) {
				infos.scheme = m.group(2);
			}
			infos.userName = m.group(3);
			infos.domain = m.group(4) == null ? "" : m.group(4);
		} else {
			// Input the pattern rejects becomes the whole, untrimmed user name, with empty domain
			// and display name.
			infos.userName = contact;
		}
		return infos;
	}

	public static class ParsedSipContactInfos {
		public String displayName = "";
		public String userName = "";
		public String domain = "";
		public String scheme = "sip";

		/**
		 * scheme:user@domain, without "@" when there is no domain.
		 */
		public String getReadableSipUri() {
			return scheme + ":" + userName + (TextUtils.isEmpty(domain) ? "" : "@" + domain);
		}

		@Override
		public String toString() {
			String uri = "<" + getReadableSipUri() + ">";
			// The display name is quoted only when present, e.g. "\"Bob\" <sip:123@host>" or
			// "<sip:123>".
			return TextUtils.isEmpty(displayName) ? uri : "\"" + displayName + "\" " + uri;
		}
	}
}
