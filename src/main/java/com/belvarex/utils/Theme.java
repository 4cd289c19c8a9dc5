/*
 * Finds drawables and dimensions by name in the app package's resources and applies them to views,
 * building pressed and normal backgrounds from one name prefix.
 */
package com.belvarex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Skin lookup by resource name in the app's own resources. A name with no resource leaves the view
 * as it is.
 */
public class Theme {

	private final Context context;
	private final Resources res;

	public Theme(Context context) {
		this.context = context;
		this.res = context.getResources();
	}

	private int getId(String name, String type) {
		// getIdentifier returns 0 when no resource of this name and type exists, which is why
		// every caller tests for 0.
		return res.getIdentifier(name, type, context.getPackageName());
	}

	/** The drawable with this name, or null. */
	public Drawable getDrawableResource(String name) {
		int id = getId(name, "drawable");
		return id != 0 ? res.getDrawable(id) : null;
	}

	/** Background made of name_pressed (pressed) and name_normal (otherwise). */
	public void applyBackgroundStateListDrawable(View v, String name) {
		Drawable pressed = getDrawableResource(name + "_pressed");
		Drawable normal = getDrawableResource(name + "_normal");
		if (pressed != null && normal != null) {
			StateListDrawable sld = new StateListDrawable();
			sld.addState(new int[] { android.R.attr.state_pressed }, pressed);
			// The empty state set matches any state, so it has to come after the pressed entry;
			// added first, it would win every time.
			sld.addState(new int[] {}, normal);
			v.setBackgroundDrawable(sld);
		}
	}

	/** Sets all four margins of v to the dimension with this name. */
	public void applyLayoutMargin(View v, String dimenName) {
		int id = getId(dimenName, "dimen");
		// A view whose layout params carry no margins, such as plain ViewGroup.LayoutParams, is
		// left unchanged.
		if (id != 0 && v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			int m = res.getDimensionPixelSize(id);
			((ViewGroup.MarginLayoutParams) v.getLayoutParams()).setMargins(m, m, m, m);
			// Margins changed in place take effect only after a new layout pass.
			v.requestLayout();
		}
	}
}
