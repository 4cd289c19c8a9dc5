/*
 * Lets every touch through to the normal EditText handling, then asks the input method manager to
 * hide the soft keyboard from this window.
 */
package com.belvarex.ui.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The dialer's number field. Digits come from the dialpad keys, so touching the field only places
 * the cursor: the soft keyboard is kept closed.
 */
public class DigitsEditText extends EditText {

	public DigitsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DigitsEditText(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// super runs first, so cursor placement and selection still work. Any keyboard it opens is
		// hidden straight after.
		boolean ret = super.onTouchEvent(event);
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		return ret;
	}
}
