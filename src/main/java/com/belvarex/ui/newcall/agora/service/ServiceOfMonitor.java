/*
 * A service that registers a PhoneStateListener in onCreate and removes it in onDestroy, so it
 * watches for as long as it runs. The listener compares each call state with the one before it. It
 * acts only on a call that was off-hook and is now idle, and only while Brod.isWebToGSM is set.
 */
package com.belvarex.ui.newcall.agora.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.belvarex.ui.newcall.agora.receiver.Brod;
import com.belvarex.ui.newcall.incall.Activity_incall_system;

/**
 * Watches the system call state while the app runs. When a system call that a web call was handed
 * over to ends, it broadcasts Activity_incall_system.ACTION_FINISH, which closes the web call
 * screen left open for it.
 */
public class ServiceOfMonitor extends Service {

	private TelephonyManager telephonyManager;
	/**
	 * The state seen in the previous callback. Only the step from OFFHOOK to IDLE, a call that
	 * ends, triggers the broadcast; a ring that nobody answers goes from RINGING to IDLE and sends
	 * nothing.
	 */
	private int lastState = TelephonyManager.CALL_STATE_IDLE;

	private final PhoneStateListener listener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_IDLE
					&& lastState == TelephonyManager.CALL_STATE_OFFHOOK && Brod.isWebToGSM) {
				// Cleared before the broadcast, so one handover produces one broadcast. Later
				// system calls end without one until a web call sets the flag again.
				Brod.isWebToGSM = false;
				sendBroadcast(new Intent(Activity_incall_system.ACTION_FINISH));
			}
			// Updated on every callback, including those that trigger nothing, so the next
			// comparison is always made against the real previous state.
			lastState = state;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		// Unregistered here because the listener belongs to the service and would go on receiving
		// call states after the service has stopped.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
