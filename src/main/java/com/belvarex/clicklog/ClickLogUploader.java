/*
 * Builds click-log text and sends it as a POST on the shared Volley queue. Both entry points end
 * in upload: the counter map becomes newline-separated JSON objects, and a file is read whole as
 * UTF-8. getInstance must run once before any upload, because upload takes the application context
 * from the static field that the constructor sets.
 */
package com.belvarex.clicklog;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.belvarex.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.ui.GenerateApiUrl;
import com.belvarex.ui.PostRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts the click log to the server (GenerateApiUrl.getClickLogUrl) on Volley's queue: either the
 * counters, one JSON line per action, or a log file that ClickLogManager wrote, which is deleted
 * once the server has taken it.
 */
public class ClickLogUploader {
	private static ClickLogUploader instance;
	/**
	 * Static and set only by the constructor. The static upload methods read it, so it stays null
	 * until getInstance has been called.
	 */
	private static Context context;

	private ClickLogUploader(Context c) {
		context = c.getApplicationContext();
	}

	public static synchronized ClickLogUploader getInstance(Context c) {
		if (instance == null) {
			instance = new ClickLogUploader(c);
		}
		return instance;
	}

	public static void asyncUploadClickLogItems(Map<String, Integer> clickLogs,
			Map<String, String> pageNames, String operateTime) {
		Gson gson = new Gson();
		StringBuilder log = new StringBuilder();
		// Writes one JSON object per action, with the count written as a string, e.g. 3 becomes
		// "3". The actionName comes from pageNames by the same key and is null when that map lacks
		// it.
		for (Map.Entry<String, Integer> entry : clickLogs.entrySet()) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("action", entry.getKey());
			item.put("actionName", pageNames.get(entry.getKey()));
			item.put("count", String.valueOf(entry.getValue()));
			item.put("clickTime", operateTime);
			log.append(gson.toJson(item)).append('\n');
		}
		// No file is passed, so nothing is deleted on success. An empty map still posts an empty
		// log.
		upload(log.toString(), null);
	}

	public static void asyncUploadClickLogItems(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Copies in 4096-byte chunks, holding the whole file in memory before posting.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Decoding after all bytes are read keeps a multi-byte UTF-8 character from being cut
			// at a buffer boundary.
			upload(out.toString("UTF-8"), file);
		} catch (IOException e) {
			// A read failure only logs, and the file stays for a later attempt.
			Log.e("ClickLogUploader", e.toString());
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
	}

	private static void upload(String log, final File file) {
		Map<String, String> params = new HashMap<String, String>();
		// The log text passes through GenerateApiUrl.encode before it becomes the "log" form
		// field.
		params.put("log", GenerateApiUrl.encode(log));
		PostRequest request = new PostRequest(new GenerateApiUrl(context).getClickLogUrl(), params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The file is deleted only when the response has result true. A false or
						// missing result, or a network error, keeps it.
						if (response.optBoolean("result") && file != null) {
							file.delete();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("ClickLogUploader", error.toString());
					}
				});
		VolleyRequestQueueSingleton.getInstance(context).addToRequestQueue(request);
	}
}
