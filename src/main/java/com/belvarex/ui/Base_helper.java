/*
 * Static helpers shared by the two base activities, each taking the activity it acts on: title and
 * button lookups in the content view, an OK/cancel dialog and a progress dialog, the web call and
 * the system dialler, and ContactsPost. ContactsPost runs the contacts upload as a small state
 * machine. start registers a receiver and binds Service_postContacts, the connection starts a run,
 * and each ACTION_CONTACTS_POST_OVER broadcast then starts the second run, reports a failure or
 * posts the contacts file through Volley. stop must pair with start, because it unregisters and
 * unbinds.
 */
package com.belvarex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvarex.R;
import com.belvarex.database.DBManager;
import com.belvarex.ui.newcall.incall.Activity_outcall;
import com.belvarex.utils.Common;
import com.belvarex.utils.PreferencesProviderWrapper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

/**
 * What Base_activity and Base_fragmentactivity share: the title bar, the dialogs, the two kinds of
 * call, the URL splitting and the contacts upload.
 */
class Base_helper {

	/** Fills the title bar's title; false when the content view has none. */
	static boolean setTitle(Activity activity, String title) {
		// findViewById gives null when the layout has no title bar, and the instanceof test
		// rejects null as well.
		View view = activity.findViewById(R.id.layout_titlebar_title);
		if (view instanceof TextView) {
			((TextView) view).setText(title);
			return true;
		}
		return false;
	}

	/**
	 * Shows or hides a title bar button of the content view. Returns it when it is an ImageView
	 * (create_contacts has TextViews there), else null.
	 */
	static ImageView useTitlebarBtn(Activity activity, int id, boolean use) {
		View view = activity.findViewById(id);
		if (view == null) {
			return null;
		}
		// INVISIBLE rather than GONE keeps the button's space, so the rest of the title bar does
		// not shift.
		view.setVisibility(use ? View.VISIBLE : View.INVISIBLE);
		return view instanceof ImageView ? (ImageView) view : null;
	}

	/**
	 * A click on OK runs onOk and leaves the dialog open: the callers close it when their work is
	 * done. Without a cancel text the button reads "取消".
	 */
	static AlertDialog showOKDialog(Activity activity, String title, String message, String okText,
			View.OnClickListener onOk, String cancelText, View.OnClickListener onCancel) {
		// The listeners are not given to the builder, whose buttons would close the dialog. They
		// are set on the buttons after show(), because getButton returns them only once show() has
		// created them.
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(okText, null)
				.setNegativeButton(cancelText != null ? cancelText : activity.getString(R.string.cancel), null)
				.create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(onOk);
		// Without onCancel, the negative button keeps the builder's default behaviour and just
		// dismisses the dialog.
		if (onCancel != null) {
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(onCancel);
		}
		return dialog;
	}

	static ProgressDialog showProgressDialog(Activity activity, DialogInterface.OnCancelListener onCancel) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.please_wait));
		dialog.setOnCancelListener(onCancel);
		dialog.show();
		return dialog;
	}

	/**
	 * The web call screen, with the number under "outcall_phone" and, when the number is one of
	 * the contacts, its contact id under "contacts_id".
	 */
	static void placeCallAgora(Activity activity, String number) {
		// Stays null when the number is not in the contacts table, and the extra is then put as
		// null.
		String contactsId = null;
		Cursor c = DBManager.getInstance(activity).queryCPCursor(new String[] { "contacts_id" },
				"phone_number=?", new String[] { number }, null);
		if (c != null) {
			// Only the first matching row is used when several contacts share the number.
			if (c.moveToFirst()) {
				contactsId = c.getString(0);
			}
			c.close();
		}
		Intent intent = new Intent(activity, Activity_outcall.class);
		intent.putExtra("outcall_phone", number);
		intent.putExtra("contacts_id", contactsId);
		activity.startActivity(intent);
	}

	static void placeCallGsm(Activity activity, String number) {
		// ACTION_CALL dials at once without a confirmation step and needs the CALL_PHONE
		// permission.
		activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
	}

	/**
	 * The contacts upload. Service_postContacts runs PostLocalContactsThread, which ends each run
	 * with ACTION_CONTACTS_POST_OVER. A run that only copied the system contacts (copy state not
	 * yet 3) is followed by a run that writes the contacts file; that file is posted to the server
	 * and the answer, or the failure, goes to the screen.
	 */
	abstract static class ContactsPost extends BroadcastReceiver implements ServiceConnection {
		/**
		 * The screen that owns the receiver and the binding; every register, bind, unregister and
		 * unbind goes through it.
		 */
		private final Activity activity;
		private RequestQueue requeue;
		/**
		 * Set by onServiceConnected; run() casts it to reach the service.
		 */
		private IBinder binder;
		/**
		 * True between start and stop. It prevents a second registration and a second
		 * unregistration, and the latter would throw.
		 */
		private boolean active;
		/**
		 * False while the first run only copies the system contacts. Once it is true, the next
		 * successful broadcast triggers the post.
		 */
		private boolean exportRun;

		ContactsPost(Activity activity) {
			this.activity = activity;
		}

		abstract void onResponse(JSONObject response);

		abstract void onError(String error);

		void start(RequestQueue requeue) {
			if (active) {
				return;
			}
			active = true;
			this.requeue = requeue;
			// When the copy-state preference already records a successful copy, the first run
			// counts as the export run, so one run is followed directly by the post. A missing
			// value counts as a failed copy, which means two runs.
			exportRun = new PreferencesProviderWrapper(activity).getPreferenceIntegerValueHaveDefault(
					SipHome.POST_LOCAL_CONTACTS_COPY_STATE, SipHome.POST_LOCAL_CONTACTS_STATE_COPY_FAILE)
					== SipHome.POST_LOCAL_CONTACTS_STATE_COPY_SUCCESS;
			IntentFilter filter = new IntentFilter(Base_fragmentactivity.ACTION_CONTACTS_POST_OVER);
			// From Android 13 the flag can be passed, and RECEIVER_NOT_EXPORTED limits delivery to
			// broadcasts from the app itself.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				activity.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				activity.registerReceiver(this, filter);
			}
			Intent service = new Intent(activity, Service_postContacts.class);
			// BIND_AUTO_CREATE creates the service if it is not running; the first run starts only
			// when onServiceConnected arrives.
			activity.bindService(service, this, Context.BIND_AUTO_CREATE);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = service;
			run();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the binder is dropped here; the binding and the receiver remain until stop.
			binder = null;
		}

		private void run() {
			((Service_postContacts.ServiceBinder) binder).getService().Start();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A failed run ends everything, and the broadcast's "value" becomes the error text.
			// For example, when the copy state is not yet a success: the copy succeeds, so a
			// second run starts; the export succeeds, so the upload stops and the file is posted.
			if (!intent.getBooleanExtra("result", false)) {
				stop();
				onError(intent.getStringExtra("value"));
			} else if (!exportRun) {
				exportRun = true;
				run();
			} else {
				// stop comes before post, so the receiver and the binding are released even when
				// reading the file fails.
				stop();
				post();
			}
		}

		private void post() {
			String contacts;
			try {
				// Reads the whole contacts file written by the export run and decodes it as UTF-8.
				InputStream in = new FileInputStream(Common.getContactsTempFile(activity));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				in.close();
				contacts = out.toString("UTF-8");
			} catch (IOException e) {
				// A read failure goes to onError, and nothing is sent.
				onError(e.toString());
				return;
			}
			GenerateApiUrl api = new GenerateApiUrl(activity);
			// The query of the postContacts URL (call and extensionId, already encoded) becomes
			// the POST parameters, and the encoded file text is added as "contacts". PostRequest
			// then sends them to the bare server URL.
			Map<String, String> params = Common.getParamsFromUrl(api.getPostContactsUrl(
					DBManager.getInstance(activity).queryExtensionId()));
			params.put("contacts", GenerateApiUrl.encode(contacts));
			requeue.add(new PostRequest(api.getServerUrl(), params, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					ContactsPost.this.onResponse(response);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					onError(error.toString());
				}
			}));
		}

		/** Ends listening and the binding; the activity calls it in onDestroy too. */
		void stop() {
			if (active) {
				active = false;
				activity.unregisterReceiver(this);
				activity.unbindService(this);
				binder = null;
			}
		}
	}
}
