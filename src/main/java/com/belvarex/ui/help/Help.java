/*
 * Builds an AlertDialog with the help title and one confirm button. The button's null listener
 * only closes the dialog. newInstance sets no arguments, so nothing needs restoring when the
 * dialog is recreated.
 */
package com.belvarex.ui.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.belvarex.R;

/**
 * The help dialog of the home screen's menu.
 */
public class Help extends DialogFragment {

	public static Help newInstance() {
		return new Help();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.help)
				.setPositiveButton(R.string.confirm, null)
				.create();
	}
}
