/*
 * Builds the screen through create, start and resume and checks the fixed title it puts in the
 * shared title bar.
 */
package com.belvarex.ui.mysettings;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.belvarex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetCashRuleActivityTest {
	@Test
	public void showsItsTitle() {
		GetCashRuleActivity activity = Robolectric.buildActivity(GetCashRuleActivity.class).setup().get();
		// The title view comes from the shared title bar layout id.
		TextView title = (TextView) activity.findViewById(R.id.layout_titlebar_title);
		assertEquals("提现规则", title.getText().toString());
	}
}
