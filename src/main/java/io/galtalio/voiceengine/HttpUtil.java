/*
 * Sends stats reports as HTTP GET requests on one background thread, so callers never block on the
 * network. Each request carries the current vendor key and the report string in its query, and any
 * failure is only logged.
 */
package io.galtalio.voiceengine;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

class HttpUtil {
	private static final String LOG_TAG = HttpUtil.class.getSimpleName();

	/**
	 * A single worker sends requests one at a time, in the order they were submitted.
	 */
	private static final ExecutorService mQueue = Executors.newSingleThreadExecutor();
	private static final String STAT_URI = "http://report.stats.example:8080/service/service_call.php?VENDOR=";

	static void sendStatsRequest(final String data) {
		mQueue.execute(new Runnable() {
			public void run() {
				doSendStatsRequest(data);
			}
		});
	}

	private static void doSendStatsRequest(String data) {
		AndroidHttpClient client = null;
		try {
			client = AndroidHttpClient.newInstance("AGORA_AUDIO_SDK");
			// The vendor key is read when the request runs, not when it is queued. For example,
			// vendor abc with data x=1 yields VENDOR=abc&x=1.
			HttpGet httpGet = new HttpGet(STAT_URI + AgoraAudio.sVendor +"&"+ data);
			HttpResponse response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(LOG_TAG, response.toString());
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		} finally {
			// The client is closed on every path, including after an exception.
			if (client != null) {
				client.close();
			}
		}
	}
}
