/*
 * Hosts the gesture-edit fragment full-screen with the action bar hidden, and hands it the
 * launching intent's extras as arguments.
 */
package com.belvarex.ui.gesture;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;
import com.belvarex.R;
import com.belvarex.ui.Base_fragmentactivity;

import java.util.List;

public class Activity_gesture_edit_Activity extends Base_fragmentactivity {

	private static final String THIS_FILE = "Activity_gesture_edit_Acivity";
	private List<Fragment> fragments;

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 activityName = "Activity_gesture_edit_Activity";
		 super.onCreate(savedInstanceState);
		
		 setContentView(R.layout.activity_gesture_edit_activity);
		
		 ActionBar ab = getSupportActionBar();
		 ab.hide();
		
		 // The fragment reads its data through getActivity().getIntent(), so it sees the same
		 // extras either way.
		 Activity_gesture_edit editFragment = new Activity_gesture_edit();
		 editFragment.setArguments(getIntent().getExtras());
		 getSupportFragmentManager().beginTransaction()
		 .add(android.R.id.content, editFragment).commit();
	 }

}
