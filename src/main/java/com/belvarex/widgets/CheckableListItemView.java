/*
 * A LinearLayout with only the two inflation constructors; it adds no behaviour of its own.
 */
package com.belvarex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Content of a call-log row. OptionsScrollListView slides it left to uncover the delete button
 * under it.
 */
public class CheckableListItemView extends LinearLayout {

	public CheckableListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableListItemView(Context context) {
		super(context);
	}
}
