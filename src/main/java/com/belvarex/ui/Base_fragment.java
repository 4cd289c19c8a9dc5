/*
 * Base of the Sherlock fragments. showToast uses the host activity, so the fragment must be
 * attached when it is called.
 */
package com.belvarex.ui;

import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base of the app's fragments.
 */
public class Base_fragment extends SherlockFragment {

	public void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}
}
