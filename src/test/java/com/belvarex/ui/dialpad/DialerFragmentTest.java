package com.belvarex.ui.dialpad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.belvarex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {

	@Test
	public void dialpadKeysTypeIntoTheNumberAndDeleteRemovesThem() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		DialerFragment f = new DialerFragment();
		Bundle args = new Bundle();
		args.putString("tel", "10");
		f.setArguments(args);
		final List<String> seen = new ArrayList<String>();
		f.setOnTextChange(new DialerFragment.textChanged() {
			@Override
			public void onTextChanged(DigitsEditText content) {
				seen.add(content.getText().toString());
			}
		});
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		DigitsEditText digits = (DigitsEditText) a.findViewById(R.id.digitsText);
		assertEquals("10", digits.getText().toString());

		for (int id : new int[] { R.id.button8, R.id.button0, R.id.buttonstar, R.id.buttonpound }) {
			a.findViewById(id).performClick();
		}
		assertEquals("1080*#", digits.getText().toString());
		assertEquals("1080*#", seen.get(seen.size() - 1));

		f.deleteChar();
		assertEquals("1080*", digits.getText().toString());
		f.deleteAll();
		assertEquals("", digits.getText().toString());
		assertEquals("", seen.get(seen.size() - 1));
	}
}
