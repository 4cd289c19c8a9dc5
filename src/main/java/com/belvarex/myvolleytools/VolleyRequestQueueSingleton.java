/*
 * Holds one Volley RequestQueue for the process, created lazily by the first getRequestQueue call
 * from the application context. Both accessors are synchronized, so two threads cannot build two
 * instances or two queues.
 */
package com.belvarex.myvolleytools;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley RequestQueue for the whole app, made on first use from the application context.
 */
public class VolleyRequestQueueSingleton {
	private static VolleyRequestQueueSingleton instance;
	private Context context;
	private RequestQueue requestQueue;

	private VolleyRequestQueueSingleton(Context context) {
		// Only the application context is kept, because the singleton outlives any screen.
		this.context = context.getApplicationContext();
	}

	public static synchronized VolleyRequestQueueSingleton getInstance(Context context) {
		if (instance == null) {
			instance = new VolleyRequestQueueSingleton(context);
		}
		return instance;
	}

	public synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		getRequestQueue().add(request);
	}
}
