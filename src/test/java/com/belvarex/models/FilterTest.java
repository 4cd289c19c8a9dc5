/*
 * Robolectric test of Filter.rewritePhoneNumber. The function applies the filter rows stored for
 * one account at SipManager.FILTER_URI in rising priority order, and each rule works on what the
 * previous rule returned.
 */
package com.belvarex.models;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import com.belvarex.api.SipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private void filter(long account, int priority, String matches, String replace) {
		ContentValues v = new ContentValues();
		v.put("account", account);
		v.put("priority", priority);
		v.put("matches", matches);
		v.put("replace", replace);
		context.getContentResolver().insert(SipManager.FILTER_URI, v);
	}

	@Test
	public void filtersRewriteInPriorityOrder() {
		// With no filter rows, the number comes back unchanged.
		assertEquals("+8613800000001", Filter.rewritePhoneNumber(context, 1, "+8613800000001"));
		// priority 2 runs on what priority 1 left
		filter(1, 2, "^0(\\d+)$", "0086$1");
		filter(1, 1, "^\\+86(\\d+)$", "0$1");
		filter(1, 3, "^110$", "");
		filter(2, 0, ".*", "other account");

		// Priority 1 turns "+8613800000001" into "013800000001", and priority 2 turns that into
		// "0086" plus "13800000001". The filter of account 2 is never applied.
		assertEquals("008613800000001", Filter.rewritePhoneNumber(context, 1, "+8613800000001"));
		// only whole-number matches count
		assertEquals("1101", Filter.rewritePhoneNumber(context, 1, "1101"));
		// The priority 3 rule replaces exactly "110" with the empty string.
		assertEquals("", Filter.rewritePhoneNumber(context, 1, "110"));

		// logging out deletes all filters
		context.getContentResolver().delete(SipManager.FILTER_URI, null, null);
		assertEquals("110", Filter.rewritePhoneNumber(context, 1, "110"));
	}
}
