/*
 * Shows a plain, centred ongoing-call text. It closes itself when an ACTION_FINISH broadcast
 * arrives, and it listens for that broadcast for as long as it exists.
 */
package com.belvarex.ui.newcall.incall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.belvarex.R;

/**
 * The screen of a system call. ACTION_FINISH, sent when the system call ends, closes it and the
 * web call screen.
 */
public class Activity_incall_system extends Activity {

	public static final String ACTION_FINISH = "com.belvarex.ui.newcall.incall.ACTION_FINISH";

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.ongoing_call);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(R.string.ongoing_call);
		setContentView(text);
		// Registered in onCreate rather than onResume, so the broadcast still closes this screen
		// while another screen is in front of it.
		registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH));
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; a receiver left registered would keep the finished
		// activity in memory.
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
}
