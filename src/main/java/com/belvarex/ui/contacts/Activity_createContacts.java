/*
 * Creates a new contact or edits an existing one, writing to both the platform contacts provider
 * (RawContacts and Data rows) and the app's own SipContacts and Contacts_phone tables, then
 * uploading the result. onCreate reads the mode from the intent: create mode seeds one phone from
 * an extra and a random head image, while edit mode loads the SipContacts row and its phone rows.
 * The right title button runs canSave, then editActionDB or createActionDB, then shows a progress
 * dialog and posts to the server; the response callbacks re-enable the button and close the
 * screen. The phones list is shared with the adapter, and id, contactsId and emailId are filled by
 * loading or creating and then reused by later writes.
 */
package com.belvarex.ui.contacts;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.toolbox.NetworkImageView;
import com.belvarex.R;
import com.belvarex.ui.Base_activity;
import com.belvarex.ui.persettings.widgets.ImageCacheManager;
import com.belvarex.utils.Common;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.contacts.Contacts_phone;
import com.belvarex.utils.contacts.SipContacts;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_createContacts extends Base_activity implements android.view.View.OnClickListener {
	/**
	 * Intent extra keys: the number to prefill in create mode and the mode tag read in onCreate.
	 */
	public static String VALUE_CONTACTS_NUMBER = "number";
	public static String VALUE_CONTACTS_TAG = "contactstag";
	/**
	 * Mode values for witchAction; create is the default when the intent carries no tag.
	 */
	public static final int TAG_CONTACTS_CREATE = 1;
	public static final int TAG_CONTACTS_EDIT = 2;
	private NetworkImageView headIv;
	private TextView title, left, right;
	private EditText nameET, mailET;
	private ImageView deatilIV;
	private MyListview listview;
	private Button addContactsBtn;
	private ToggleButton filterToggle;
	private View editView;
	/**
	 * Current mode; createActionDB switches it to edit after writing, so a second save after a
	 * failed upload updates the rows it just made instead of creating another contact.
	 */
	private int witchAction;
	/**
	 * id is the SipContacts row id, contactsId is the platform Contacts._ID, and emailId is the
	 * Data row id of the e-mail.
	 */
	private String id, contactsId, emailId;
	private PreferencesProviderWrapper wapper;

	private Adapter_contacts_createOrEidt adapter;
	/**
	 * Backs the adapter's list; the entry at index 0 is also written as the contact's phoneNumber
	 * and extensionCode.
	 */
	private ArrayList<Bean_contactsPhones> phones = new ArrayList<Bean_contactsPhones>();
	private boolean isEdit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_contacts);
		wapper = new PreferencesProviderWrapper(Activity_createContacts.this);
		// initWidget must run before initData, which attaches a listener to filterToggle, and
		// initTitle before the switch, which sets the title text.
		initWidget();
		initData();
		initTitle();

		witchAction = getIntent().getIntExtra(VALUE_CONTACTS_TAG, TAG_CONTACTS_CREATE);
		switch (witchAction) {
		case TAG_CONTACTS_CREATE:
			title.setText(R.string.label_createConatcts);
			String num = getIntent().getStringExtra(VALUE_CONTACTS_NUMBER);
			Bean_contactsPhones bean = new Bean_contactsPhones();
			bean.setContactPhone(num);
			phones.add(bean);
			String headUrl = Common.randomHeadImage(Activity_createContacts.this);
			headIv.setImageUrl(headUrl, ImageCacheManager.getInstance().getImageLoader());
			break;
		case TAG_CONTACTS_EDIT:
			isEdit = true;
			title.setText(R.string.label_editConatcts);
			editView.setVisibility(View.VISIBLE);
			// "value" carries the SipContacts _id of the contact being edited.
			int _id = getIntent().getIntExtra("value", 0);
			Cursor c = getContentResolver().query(SipContacts.CONTACTS_URI_BASE, null, "_id=" + _id, null, null);
			if (c.getCount() != 0) {
				c.moveToFirst();
				id = c.getString(c.getColumnIndex("_id"));
				emailId = c.getString(c.getColumnIndex("email_id"));
				String extensionCode = c.getString(c.getColumnIndex("extensionCode"));
				String userName = c.getString(c.getColumnIndex("userName"));
				String realName = c.getString(c.getColumnIndex("realName"));
				String email = c.getString(c.getColumnIndex("email"));
				contactsId = c.getString(c.getColumnIndex("contacts_id"));
				// Displayed name falls back from realName to userName to extensionCode, taking the
				// first non-empty one.
				if (!TextUtils.isEmpty(realName)) {
					nameET.setText(realName);
				} else if (!TextUtils.isEmpty(userName)) {
					nameET.setText(userName);
				} else {
					nameET.setText(extensionCode);
				}
				// Phone rows are keyed by the platform contact id stored in contacts_id, not by
				// the SipContacts _id.
				Cursor phoneC = getContentResolver().query(Contacts_phone.CONTACTS_PHONE_URI_BASE, null, "contacts_id=" + contactsId, null, null);
				phoneC.moveToFirst();
				do {
					Bean_contactsPhones bean1 = new Bean_contactsPhones();
					bean1.setContactsId(phoneC.getString(phoneC.getColumnIndex("contacts_id")));
					bean1.setId(phoneC.getString(phoneC.getColumnIndex("_id")));
					bean1.setContactPhone(phoneC.getString(phoneC.getColumnIndex("phone_number")));
					bean1.setExtensionId(phoneC.getString(phoneC.getColumnIndex("extension_id")));
					phones.add(bean1);
				} while (phoneC.moveToNext());
				phoneC.close();

				mailET.setText(email);
				String headurl = c.getString(c.getColumnIndex("headImage"));
				headIv.setImageUrl(headurl, ImageCacheManager.getInstance().getImageLoader());
				c.close();
			} else {
				// With no matching row the method returns before the adapter is created.
				c.close();
				return;
			}
			break;
		default:
			break;
		}
		// The adapter holds the same phones list, so entries added in onClick appear after
		// notifyDataSetChanged.
		adapter = new Adapter_contacts_createOrEidt(phones, Activity_createContacts.this, isEdit, listview);
		listview.setAdapter(adapter);
	}

	private void initTitle() {
		title = (TextView) findViewById(R.id.layout_titlebar_title);
		left = (TextView) findViewById(R.id.layout_titlebar_leftBtn);
		right = (TextView) findViewById(R.id.layout_titlebar_rightBtn);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
	}

	private void initWidget() {
		addContactsBtn = (Button) findViewById(R.id.create_contacts_phoneAdd);
		addContactsBtn.setOnClickListener(this);
		getResources().getDrawable(R.drawable.login_head);
		headIv = (NetworkImageView) findViewById(R.id.create_contacts_head);
		headIv.setOnClickListener(this);
		nameET = (EditText) findViewById(R.id.create_contacts_name);
		mailET = (EditText) findViewById(R.id.create_contacts_mail);
		editView = findViewById(R.id.create_contacts_editLay);
		deatilIV = (ImageView) findViewById(R.id.create_contacts_detail);
		deatilIV.setOnClickListener(this);
		listview = (MyListview) findViewById(R.id.create_contacts_phoneList);
		filterToggle = (ToggleButton) findViewById(R.id.contactsDetail_persionTog);
	}

	private void initData() {
		int id = getIntent().getIntExtra("value", 0);
		if (id != 0) {
			Cursor c = getContentResolver().query(SipContacts.CONTACTS_URI_BASE, null, "_id=" + id, null, null);
			// The filter toggle stores a boolean preference keyed by the contact's extension code;
			// the isPressed check lets only user taps write it, not programmatic setChecked calls.
			if (c.getCount() != 0 && c != null) {
				c.moveToFirst();
				final String extensionCode = c.getString(c.getColumnIndex("extensionCode"));
				filterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (buttonView.isPressed())
							wapper.setPreferenceBooleanValue(extensionCode, isChecked);
					}
				});
			}
			c.close();
		}
	}

	public void onClickLeft(View v) {
		finish();
	}

	/**
	 * The button is made unclickable to block double submission; it is re-enabled here on failed
	 * validation, on dialog cancel and in both response callbacks.
	 */
	public void onClickRight(View v) {
		right.setClickable(false);
		if (canSave()) {
			right.setClickable(false);
			if (witchAction == TAG_CONTACTS_EDIT) {
				editActionDB();
			} else {
				createActionDB();
			}
			showMyProgressDialog();
			PostDoubiContacts();
		} else {
			right.setClickable(true);
		}
	}

	@Override
	public void onCancel_(DialogInterface dialog) {
		right.setClickable(true);
	}

	/**
	 * Checks in order: network, non-empty name, e-mail empty or well formed, at least one phone,
	 * then each phone over the list's child count must be non-blank once spaces are removed. For
	 * example " 1 2 " becomes "12" and passes, while "   " fails with no toast.
	 */
	private boolean canSave() {
		if (Common.netWorkEnable(Activity_createContacts.this)) {
			if (!TextUtils.isEmpty(nameET.getText().toString())) {
				if (TextUtils.isEmpty(mailET.getText().toString()) || Common.isEmail(mailET.getText().toString())) {
					if (phones.size() > 0) {
						for (int i = 0; i < listview.getChildCount(); i++) {
							Bean_contactsPhones temp = phones.get(i);
							if (TextUtils.isEmpty(temp.getContactPhone().replace(" ", ""))) {
								return false;
							}
						}
						return true;
					} else {
						showToast(R.string.least_one_phone);
					}
				} else {
					showToast(R.string.wrong_email_format);
				}
			} else {
				showToast(R.string.sure_insert);
			}
		} else {
			showToast(R.string.net_work_invalid);
		}
		return false;
	}

	private void editActionDB() {
		String name = nameET.getText().toString();
		String firstWord;
		String mail = mailET.getText().toString();

		ContentValues value = new ContentValues();
		value.put("realName", name);
		value.put("userName", name);
		firstWord = PinyinUtils.getPingYin(name);
		value.put("firstword", firstWord);
		value.put("phoneNumber", phones.get(0).getContactPhone());
		value.put("extensionCode", phones.get(0).getContactPhone());
		value.put("extensionId", -1);
		value.put("email", mail);
		// New Data rows hang off the contact's raw contact, not off the aggregate contactsId.
		String rawContactsId = null;
		// Looks up the raw contact that supplies the contact's name, so new e-mail and phone Data
		// rows attach to it.
		Cursor rawC = getContentResolver().query(Contacts.CONTENT_URI, new String[] { "name_raw_contact_id" }, Contacts._ID + "=?", new String[] { String.valueOf(contactsId) }, null);
		if (rawC != null && rawC.moveToFirst()) {
			rawContactsId = rawC.getString(0);
		}
		if (rawC != null) {
			rawC.close();
		}

		// Four cases: text with no emailId inserts a row and stores its id; text with an emailId
		// updates it; empty text with an emailId deletes the row and clears email_id; both empty
		// does nothing.
		if (!TextUtils.isEmpty(mail)) {
			if (TextUtils.isEmpty(emailId)) {
				emailId = insertOrUpOneEmail(true, null, rawContactsId, mail);
				value.put("email_id", emailId);
			} else {
				insertOrUpOneEmail(false, emailId, null, mail);
			}
		} else {
			if (!TextUtils.isEmpty(emailId)) {
				deleteLocalEmail(emailId);
				value.put("email_id", "");
			}
		}
		insertOrUpOneNameToLocal(false, contactsId, name);

		for (int i = 0; i < phones.size(); i++) {
			Bean_contactsPhones bean = phones.get(i);
			ContentValues values = new ContentValues();
			values.put("contacts_id", contactsId);
			values.put("phone_number", bean.getContactPhone());
			// A phone with no id is new: a Data row is inserted first and its id becomes the local
			// Contacts_phone _id, so one id later updates or deletes the matching row in both
			// tables.
			if (TextUtils.isEmpty(bean.getId())) {
				String id = insertOrUpOnePhoneToLocal(true, null, rawContactsId, bean.getContactPhone());
				phones.get(i).setId(id);
				values.put("_id", id);
				getContentResolver().insert(Contacts_phone.CONTACTS_PHONE_URI_BASE, values);
			} else {
				insertOrUpOnePhoneToLocal(false, bean.getId(), null, bean.getContactPhone());
				getContentResolver().update(Contacts_phone.CONTACTS_PHONE_URI_BASE, values, "_id=" + bean.getId(), null);
			}
		}
		// Phones the adapter marked as removed are deleted from the local table and from Data by
		// that shared id.
		for (int i = 0; i < adapter.getDeleteData().size(); i++) {
			Bean_contactsPhones b = adapter.getDeleteData().get(i);
			getContentResolver().delete(Contacts_phone.CONTACTS_PHONE_URI_BASE, "_id=" + b.getId(), null);
			deleteLocalPhone(b.getId());
		}
		// The SipContacts row is updated last, after the provider rows it points to exist.
		getContentResolver().update(SipContacts.CONTACTS_URI_BASE, value, "_id=" + this.id, null);
	}

	private void createActionDB() {
		String name = nameET.getText().toString();
		String mail = mailET.getText().toString();
		ContentValues value = new ContentValues();
		value.put("realName", name);
		value.put("userName", name);
		String firstWord = PinyinUtils.getPingYin(name);
		value.put("firstword", firstWord);
		value.put("phoneNumber", phones.get(0).getContactPhone());
		value.put("extensionCode", phones.get(0).getContactPhone());
		value.put("email", mail);
		value.put("headImage", Common.randomHeadImage(Activity_createContacts.this));

		// On "-1" no raw contact exists, so the method returns before writing any row.
		String rawContactsId = insertOneToLocalRawTable();
		if (rawContactsId.equals("-1")) {
			return;
		}
		// contactsId was set as a side effect of insertOneToLocalRawTable.
		value.put("contacts_id", contactsId);
		// In insert mode the second argument is the raw contact id, which Data.RAW_CONTACT_ID
		// needs.
		insertOrUpOneNameToLocal(true, rawContactsId, name);
		if (!TextUtils.isEmpty(mail)) {
			emailId = insertOrUpOneEmail(true, null, rawContactsId, mail);
			value.put("email_id", emailId);
		}
		for (int i = 0; i < phones.size(); i++) {
			String phoneId = insertOrUpOnePhoneToLocal(true, null, rawContactsId, phones.get(i).getContactPhone());
			phones.get(i).setId(phoneId);
		}

		// The new SipContacts row id is taken from the last path segment of the returned URI.
		id = getContentResolver().insert(SipContacts.CONTACTS_URI_BASE, value).getLastPathSegment();
		ContentValues[] vs = new ContentValues[phones.size()];
		for (int i = 0; i < phones.size(); i++) {
			Bean_contactsPhones temp = phones.get(i);
			ContentValues v = new ContentValues();
			// Local phone rows reuse the Data row ids assigned just above as their _id.
			v.put("_id", temp.getId());
			v.put("contacts_id", contactsId);
			v.put("phone_number", temp.getContactPhone());
			vs[i] = v;
		}
		getContentResolver().bulkInsert(Contacts_phone.CONTACTS_PHONE_URI_BASE, vs);
		witchAction = TAG_CONTACTS_EDIT;
	}

	/**
	 * Inserts an empty RawContacts row and returns its id, or "-1" when the insert returns null or
	 * the last path segment is not all digits; it then stores in contactsId the _id of the
	 * aggregate contact whose name_raw_contact_id matches.
	 */
	private String insertOneToLocalRawTable() {
		String rawContactId = "-1";
		ContentValues localValue = new ContentValues();
		Uri u = getContentResolver().insert(RawContacts.CONTENT_URI, localValue);
		if (u == null) {
			return rawContactId;
		}
		rawContactId = u.getLastPathSegment();
		if (!TextUtils.isDigitsOnly(rawContactId)) {
			return "-1";
		}
		Cursor c = getContentResolver().query(Contacts.CONTENT_URI, null, "name_raw_contact_id = " + rawContactId, null, null);
		c.moveToFirst();
		contactsId = c.getString(c.getColumnIndex("_id"));
		c.close();
		return rawContactId;
	}

	/**
	 * In insert mode contactsId must be a raw contact id; in update mode it is an aggregate
	 * contact id, resolved to its name raw contact before updating that raw contact's
	 * StructuredName row. Phone.DATA and Phone.MIMETYPE are the generic Data columns, so they
	 * serve for the name row too.
	 */
	private void insertOrUpOneNameToLocal(boolean insert, String contactsId, String name) {
		ContentValues namevalues = new ContentValues();
		namevalues.put(Phone.DATA, name);
		namevalues.put(Phone.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		if (insert) {
			namevalues.put(Data.RAW_CONTACT_ID, contactsId);
			getContentResolver().insert(Data.CONTENT_URI, namevalues);
		} else {
			Cursor contactsCursor = getContentResolver().query(Contacts.CONTENT_URI, new String[] { "name_raw_contact_id" }, Contacts._ID + "=" + contactsId, null, null);
			if (contactsCursor != null && contactsCursor.moveToFirst()) {
				getContentResolver().update(Data.CONTENT_URI, namevalues, Data.RAW_CONTACT_ID + "=" + contactsCursor.getInt(0) + " and " + Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "'", null);
			}
			if (contactsCursor != null) {
				contactsCursor.close();
			}
		}
	}

	/**
	 * Returns the new Data row id on insert and null on update; the update also matches the phone
	 * mimetype, so an id of another kind of row changes nothing.
	 */
	private String insertOrUpOnePhoneToLocal(boolean insert, String id, String contactsId, String phone) {
		String _id = null;
		ContentValues jphone = new ContentValues();
		jphone.put(Phone.DATA, phone);
		jphone.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		if (insert) {
			jphone.put(Data.RAW_CONTACT_ID, contactsId);
			Uri uri = getContentResolver().insert(Data.CONTENT_URI, jphone);
			_id = uri.getLastPathSegment();
		} else {
			getContentResolver().update(Data.CONTENT_URI, jphone, Data._ID + " = " + id + " and " + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'", null);
		}
		return _id;
	}

	/**
	 * Same pattern as the phone helper, matched on the e-mail mimetype: the new id on insert, null
	 * on update.
	 */
	private String insertOrUpOneEmail(boolean insert, String id, String contactsId, String email) {
		String _id = null;
		ContentValues emailvalues = new ContentValues();
		emailvalues.put(Email.DATA, email);
		emailvalues.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);

		if (insert) {
			emailvalues.put(Data.RAW_CONTACT_ID, contactsId);
			Uri uri = getContentResolver().insert(Data.CONTENT_URI, emailvalues);
			_id = uri.getLastPathSegment();
		} else {
			getContentResolver().update(Data.CONTENT_URI, emailvalues, Data._ID + " = " + id + " and " + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'", null);
		}
		return _id;
	}

	/**
	 * Deletes by Data row id alone, without a mimetype condition.
	 */
	private void deleteLocalEmail(String id) {
		getContentResolver().delete(Data.CONTENT_URI, Data._ID + " = " + id, null);
	}

	// Phone and e-mail rows both live in the Data table, so deletion by row id is the same
	private void deleteLocalPhone(String id) {
		deleteLocalEmail(id);
	}

	/**
	 * A true "result" shows success, reopens the detail screen in edit mode and finishes; a false
	 * or missing "result" shows the error toast and keeps the screen open for another try.
	 */
	@Override
	public void onResponse_post(JSONObject response) {
		super.onResponse_(response);
		dissmissMyProgressDialog();
		Log.e("添加或修改后上传服务器的返回值", response.toString());
		right.setClickable(true);
		try {
			if (response.getBoolean("result")) {
				showToast(R.string.submit_ok);
				if (witchAction == TAG_CONTACTS_EDIT) {
					clearTopContactsDetail();
				}
				finish();
			} else {
				showToast(R.string.submit_error);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showToast(R.string.submit_error);
		}
	}

	@Override
	public void onErrorResponse_post(String error) {
		right.setClickable(true);
		dissmissMyProgressDialog();
		showToast(R.string.submit_error);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_titlebar_leftBtn:
			onClickLeft(v);
			break;
		case R.id.layout_titlebar_rightBtn:
			onClickRight(v);
			break;
		case R.id.create_contacts_phoneAdd:
			// The new bean has no id, so editActionDB treats it as an insert.
			phones.add(new Bean_contactsPhones());
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * Acts only when the intent carried a nonzero "value"; FLAG_ACTIVITY_CLEAR_TOP brings an
	 * existing detail screen for the contact back to the top, closing the screens above it.
	 */
	private void clearTopContactsDetail() {
		if (getIntent().getIntExtra("value", 0) != 0) {
			Intent i = new Intent(Activity_createContacts.this, Activity_contactsDetail.class);
			i.putExtra("value", getIntent().getIntExtra("value", 0));
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}
}
