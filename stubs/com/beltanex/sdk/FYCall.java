package com.beltanex.sdk;

import android.os.Handler;
import android.os.Looper;

import com.belvarex.ui.GenerateApiUrl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stands for the web-call SDK's call API (its SIP core and cloud can't be had). A call asks the
 * app's server (GenerateApiUrl.getFYAccountUrl) whether the web-call id is a registered account:
 * if so it is reported outgoing, alerting and, after RING_MILLIS, running, until endCall reports
 * its end; an unknown id fails as "offline" (302201), an unreachable server as "call failed"
 * (303000). No audio flows. Listeners hear on the main thread.
 */
public class FYCall {
	static final long RING_MILLIS = 2000;
	private static final FYCall INSTANCE = new FYCall();
	private static final List<FYCallListener> listeners = new CopyOnWriteArrayList<FYCallListener>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String currentCallId;
	private int calls;
	private boolean muteEnabled;
	private boolean speakerEnabled;

	public static FYCall instance() {
		return INSTANCE;
	}

	public static void addListener(FYCallListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(FYCallListener listener) {
		listeners.remove(listener);
	}

	/**
	 * type, video and displayAccount are ignored here; the real SDK uses them to set up the call.
	 */
	public synchronized void networkCall(final String account, int type, boolean video,
			String displayAccount) {
		final String callId = "call-" + (++calls);
		currentCallId = callId;
		final String url = GenerateApiUrl.getFYAccountUrl(account);
		new Thread() {
			@Override
			public void run() {
				report(callId, 0, null);
				Boolean registered = isRegistered(url);
				if (registered == null) {
					report(callId, 4, new FYError(303000, 0));
				} else if (!registered) {
					report(callId, 4, new FYError(302201, 0));
				} else {
					report(callId, 1, null);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							synchronized (FYCall.this) {
								if (!callId.equals(currentCallId)) return;
							}
							for (FYCallListener l : listeners) l.onCallRunning(callId);
						}
					}, RING_MILLIS);
				}
			}
		}.start();
	}

	public synchronized void endCall() {
		if (currentCallId != null) {
			currentCallId = null;
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (FYCallListener l : listeners) l.onCallEnd();
				}
			});
		}
	}

	/**
	 * Mute and speaker only store a flag here, whereas in the real SDK they change the call's
	 * audio.
	 */
	public void setMuteEnabled(boolean enabled) {
		muteEnabled = enabled;
	}

	public void setSpeakerEnabled(boolean enabled) {
		speakerEnabled = enabled;
	}

	/** 0 outgoing, 1 alerting, 4 failed; a call that has ended reports nothing more. */
	private void report(final String callId, final int what, final FYError error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (FYCall.this) {
					if (!callId.equals(currentCallId)) return;
					if (what == 4) currentCallId = null;
				}
				for (FYCallListener l : listeners) {
					if (what == 0) l.onOutgoingCall(callId);
					else if (what == 1) l.onCallAlerting(callId);
					else l.onCallFailed(error);
				}
			}
		});
	}

	/** null when the server can't be asked. */
	private static Boolean isRegistered(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
			in.close();
			return new JSONObject(out.toString("UTF-8")).has("account");
		} catch (Exception e) {
			return null;
		}
	}
}
