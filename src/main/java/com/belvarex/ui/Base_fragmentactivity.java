/*
 * Plays the same role as Base_activity for screens that host fragments. onCreate sets up
 * GenerateApiUrl and the shared Volley queue, and calls go through Base_helper. This class adds
 * the title bar button toggles and GetDoubiContacts, a GET whose outcome lands in the empty
 * onResponse_ and onErrorResponse_ hooks. The ContactsPost bound to this activity is stopped in
 * onDestroy.
 */
package com.belvarex.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belvarex.R;
import com.belvarex.database.DBManager;
import com.belvarex.myvolleytools.VolleyRequestQueueSingleton;

import org.json.JSONObject;

/**
 * Base of the screens that hold fragments: title bar, toasts, server access, the two kinds of call,
 * the contacts upload (PostDoubiContacts, answered in onResponse_post or onErrorResponse_post) and
 * the fetch of the registered ones among the contacts (GetDoubiContacts, answered in onResponse_
 * or onErrorResponse_).
 */
public class Base_fragmentactivity extends SherlockFragmentActivity {

	/** Broadcast by PostLocalContactsThread at the end of each run (as SipHome's). */
	public static final String ACTION_CONTACTS_POST_OVER = "com.belvarex.ui.ACTION_CONTACTS_POST_OVER";

	/** Set by subclasses before super.onCreate. */
	public String activityName;
	/**
	 * Null until onCreate has run.
	 */
	public GenerateApiUrl api;
	public RequestQueue requeue;
	public ImageView titleLeftBtn;
	public ImageView titleRightBtn;
	/**
	 * Routes the upload's success or failure to the overridable hooks onResponse_post and
	 * onErrorResponse_post.
	 */
	private final Base_helper.ContactsPost contactsPost = new Base_helper.ContactsPost(this) {
		@Override
		void onResponse(JSONObject response) {
			onResponse_post(response);
		}

		@Override
		void onError(String error) {
			onErrorResponse_post(error);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = new GenerateApiUrl(this);
		requeue = VolleyRequestQueueSingleton.getInstance(this).getRequestQueue();
	}

	@Override
	protected void onDestroy() {
		// Releases the receiver and service binding of a running upload, and does nothing when no
		// upload is active.
		contactsPost.stop();
		super.onDestroy();
	}

	/** The title bar's title, or the window's when the content view has no title bar. */
	public void setTitle(String title) {
		if (!Base_helper.setTitle(this, title)) {
			super.setTitle(title);
		}
	}

	public void useTitlebarLeftBtn(boolean use) {
		// Stays null when the view is missing or is not an ImageView, so callers must check before
		// using it.
		titleLeftBtn = Base_helper.useTitlebarBtn(this, R.id.layout_titlebar_leftBtn, use);
	}

	public void useTitlebarRightBtn(boolean use) {
		titleRightBtn = Base_helper.useTitlebarBtn(this, R.id.layout_titlebar_rightBtn, use);
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/** The user's extension id, null before the first login. */
	public String queryExtensionId() {
		return DBManager.getInstance(this).queryExtensionId();
	}

	public void placeCallAgora(String number) {
		Base_helper.placeCallAgora(this, number);
	}

	public void placeCallGsm(String number) {
		// Unlike Base_activity, this does not record that a GSM call was placed.
		Base_helper.placeCallGsm(this, number);
	}

	public void PostDoubiContacts() {
		contactsPost.start(requeue);
	}

	/**
	 * GETs the registered ones among the posted contacts of extensionId, the user's own when
	 * null; the answer goes to onResponse_, a failure to onErrorResponse_.
	 */
	public void GetDoubiContacts(String extensionId) {
		// A null argument falls back to the stored extension id, which is itself null before the
		// first login. In that case encode sends "extensionId=" with an empty value.
		String url = api.getFreeContactsUrl(extensionId != null ? extensionId : queryExtensionId());
		// Volley delivers both callbacks on the main thread, so the hooks may touch views.
		requeue.add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				onResponse_(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onErrorResponse_(error);
			}
		}));
	}

	/** The answer to GetDoubiContacts: {"extensions":[...]}, or {"code":..} on failure. */
	public void onResponse_(JSONObject response) {
	}

	public void onErrorResponse_(VolleyError error) {
	}

	/** The server's answer to PostDoubiContacts: {"result":bool}. */
	public void onResponse_post(JSONObject response) {
	}

	public void onErrorResponse_post(String error) {
	}
}
