/*
 * Shows the cash-out rules screen from its layout and sets the title bar text to the rules
 * heading.
 */
package com.belvarex.ui.mysettings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.belvarex.R;

public class GetCashRuleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_cash_rule);
		TextView tVtitle = (TextView) findViewById(R.id.layout_titlebar_title);
		tVtitle.setText("提现规则");
	}
}
