/*
 * Hosts the gesture edit screen: it sets the activity name before the base onCreate runs, then
 * adds an Activity_gesture_edit_contacts fragment, with this activity's intent extras as its
 * arguments, into the root content container.
 */
package com.belvarex.ui.gesture;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belvarex.R;
import com.belvarex.ui.Base_fragmentactivity;

import java.util.List;

public class Activity_gesture_edit_Activity_contacts extends Base_fragmentactivity {
    private static final String THIS_FILE = "Activity_gesture_edit_Acivity";
    private List<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityName ="Activity_gesture_edit_Activity_contacts";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_edit_activity_contacts);

        Activity_gesture_edit_contacts fgt=new Activity_gesture_edit_contacts();
        fgt.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fgt).commit();
        
    }
}
