/*
 * Common base of the Sherlock screens. onCreate prepares a GenerateApiUrl and the app's shared
 * Volley queue, and the rest delegates to Base_helper for the title bar, dialogs, calls and the
 * contacts upload. Subclasses override the empty hooks onCancel_, onResponse_post and
 * onErrorResponse_post to receive results. The contacts upload is tied to this activity and
 * stopped in onDestroy, so a pending receiver or service binding does not outlive it.
 */
package com.belvarex.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.volley.RequestQueue;
import com.belvarex.database.DBManager;
import com.belvarex.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.utils.Common;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the app's screens: title bar, toasts, dialogs, server access, the two kinds of call and
 * the contacts upload (PostDoubiContacts, answered in onResponse_post or onErrorResponse_post).
 */
public class Base_activity extends SherlockActivity {

	/**
	 * Built in onCreate, so it is null until super.onCreate has run.
	 */
	public GenerateApiUrl api;
	/**
	 * The app-wide queue from VolleyRequestQueueSingleton, shared with every other screen.
	 */
	public RequestQueue requeue;
	/** The dialog of showMyOKProgressDialog; its callers close it. */
	public Dialog dialog;
	public ImageView titleLeftBtn;
	public ImageView titleRightBtn;
	/** Set once placeCallGsm has handed the number to the system dialler. */
	public boolean placeCallGsmed;
	/**
	 * Replaced on each showMyProgressDialog call, so dissmissMyProgressDialog dismisses only the
	 * latest one.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Routes the upload's outcome to this screen's hooks. Both callbacks arrive on the main
	 * thread, through the broadcast receiver or through Volley's delivery.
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
		// Unregisters the receiver and unbinds the service when an upload is still active;
		// otherwise stop does nothing.
		contactsPost.stop();
		super.onDestroy();
	}

	/** The title bar's title, or the window's when the content view has no title bar. */
	public void setTitle(String title) {
		if (!Base_helper.setTitle(this, title)) {
			super.setTitle(title);
		}
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showMyOKProgressDialog(String title, String message, String okText,
			View.OnClickListener onOk, String cancelText, View.OnClickListener onCancel) {
		dialog = Base_helper.showOKDialog(this, title, message, okText, onOk, cancelText, onCancel);
	}

	public void showMyProgressDialog() {
		// Cancelling the dialog, for example with the back key, reaches subclasses through
		// onCancel_.
		progressDialog = Base_helper.showProgressDialog(this, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				onCancel_(d);
			}
		});
	}

	public void dissmissMyProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/** The progress dialog was cancelled. */
	public void onCancel_(DialogInterface dialog) {
	}

	/** The user's extension id, null before the first login. */
	public String queryExtensionId() {
		return DBManager.getInstance(this).queryExtensionId();
	}

	public void placeCallAgora(String number) {
		Base_helper.placeCallAgora(this, number);
	}

	public void placeCallGsm(String number) {
		// Set before the dialler is started. This class never clears it.
		placeCallGsmed = true;
		Base_helper.placeCallGsm(this, number);
	}

	public void PostDoubiContacts() {
		// ContactsPost.start ignores a second call while an upload is already running.
		contactsPost.start(requeue);
	}

	public void onResponse_(JSONObject response) {
	}

	/** The server's answer to PostDoubiContacts: {"result":bool}. */
	public void onResponse_post(JSONObject response) {
	}

	public void onErrorResponse_post(String error) {
	}

	/** The query of url as a mutable map, empty when it has none; see splitUrlQuery. */
	public Map<String, String> getParamsFromUrl(String url) {
		return Common.getParamsFromUrl(url);
	}

	/** "a=1&b=x=y&c" gives {a=1, b=x=y}: no decoding, a repeated key keeps its last value. */
	public Map<String, String> splitUrlQuery(String query) {
		// The "?" prefix makes Common.getParamsFromUrl treat the whole string as the query part.
		return Common.getParamsFromUrl("?" + query);
	}
}
