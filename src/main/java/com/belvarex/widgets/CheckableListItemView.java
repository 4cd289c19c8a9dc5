package com.belvarex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Content of a call-log row. OptionsScrollListView slides it left to uncover the delete button
 * under it. Being Checkable, its background can show the checked state.
 */
public class CheckableListItemView extends LinearLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked = false;

	public CheckableListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableListItemView(Context context) {
		super(context);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
