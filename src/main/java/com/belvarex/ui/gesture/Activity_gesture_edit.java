/*
 * Lets the user set or replace one contact's gesture pattern, in three stages held in whatDoing.
 * Contact data comes first from the host activity's intent in initDate, or later from a contact
 * chosen in Fragment_contacts, which calls chooseOne. initWidget then derives the starting stage,
 * the touch state and the header from those fields. onComplete checks the old gesture if there is
 * one, takes a new pattern and then its confirmation. On a match that passes checkGesture, it
 * saves an image of the pattern, writes the gesture column for the row whose _id is id, and
 * finishes the activity.
 */
package com.belvarex.ui.gesture;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.belvarex.R;
import com.belvarex.api.SipProfile;
import com.belvarex.ui.Base_fragment;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.ui.contacts.Fragment_contacts;
import com.belvarex.ui.gesture.widgets.LocusPassWordView;
import com.belvarex.ui.persettings.widgets.HeadView;
import com.belvarex.ui.persettings.widgets.ImageCacheManager;
import com.belvarex.utils.Common;
import com.belvarex.utils.contacts.SipContacts;

public class Activity_gesture_edit extends Base_fragment implements
		LocusPassWordView.OnCompleteListener, Fragment_contacts.OnChooseContact {

	private static final String THIS_FILE = "Activity_gesture_edit";
	// 手势密码输入界面
	private LocusPassWordView mPassWordView;
	private TextView gesture_text;
	private ImageButton gesture_add;

	private TextView layout_titlebar_text;
	private ImageView layout_titlebar_leftBtn;

	private HeadView gesture_ba;

	// 当前输入阶段：验证原手势 / 第一次输入新手势 / 确认新手势
	private int whatDoing;
	private static final int INPUT_OLD_GESTURE = 0;
	private static final int NEW_GESTURE_1 = 1;
	private static final int NEW_GESTURE_2 = 2;

	/**
	 * When this is null or empty, the old-gesture check is skipped and input starts at
	 * NEW_GESTURE_1.
	 */
	private String oldGesture;
	private String oldName;
	private String firstGesture;
	private String oldPhone;
	private String oldHeadImage;

	/**
	 * This is the _id of the row written on save. It is -1 when neither the intent nor the picker
	 * supplied one.
	 */
	private int id;

	private ImageLoader loader;

	public Activity_gesture_edit() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(
				com.belvarex.R.layout.activity_gesture_edit, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initDate();

		mPassWordView = (LocusPassWordView) view
				.findViewById(R.id.mPassWordView);
		mPassWordView.setOnCompleteListener(this);

		mPassWordView.setCannotTouch_Str("请先选择联系人！");

		gesture_text = (TextView) view.findViewById(R.id.gesture_text);

		layout_titlebar_text = (TextView) view
				.findViewById(R.id.layout_titlebar_title);
		layout_titlebar_leftBtn = (ImageView) view
				.findViewById(R.id.layout_titlebar_leftBtn);
		layout_titlebar_leftBtn.setImageResource(R.drawable.back);
		layout_titlebar_leftBtn.setVisibility(View.VISIBLE);

		gesture_add = (ImageButton) view.findViewById(R.id.gesture_add);
		// Opens the contact picker over android.R.id.content, and the chosen id comes back through
		// chooseOne. The header image below opens the same picker.
		gesture_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment_contacts fc = new Fragment_contacts();
				fc.setOnChooseContactListener(Activity_gesture_edit.this);
				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.add(android.R.id.content, fc).commit();
				getActivity().getSupportFragmentManager()
				.beginTransaction()
				.addToBackStack(null);
			}
		});

		gesture_ba = (HeadView) view.findViewById(R.id.gesture_ba);
		(view.findViewById(R.id.head_view_rl)).setBackgroundDrawable(null);
		gesture_ba.setErrorImageResId(R.drawable.gesture_item_background);
		gesture_ba.setDefaultImageResId(R.drawable.login_head);
		loader = ImageCacheManager.getInstance().getImageLoader();

		gesture_ba.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment_contacts fc = new Fragment_contacts();
				fc.setOnChooseContactListener(Activity_gesture_edit.this);
				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.add(android.R.id.content, fc).commit();
				getActivity().getSupportFragmentManager()
				.beginTransaction()
				.addToBackStack(null);
			}
		});

		layout_titlebar_leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		initTitle();

		initWidget();
	}

	/**
	 * Reads from the activity's intent, not from the fragment's arguments.
	 */
	private void initDate() {
		Intent getDate = getActivity().getIntent();
		// id falls back to -1 (the add tile's value) when no int is stored under "id".
		id = getDate.getIntExtra("id", -1);
		oldGesture = getDate.getStringExtra("oldGesture");
		oldName = getDate.getStringExtra("oldName");
		oldPhone = getDate.getStringExtra("oldPhone");
		oldHeadImage = getDate.getStringExtra("oldHeadImage");

	}

	/**
	 * Called again from chooseOne, so it resets the stage each time. Drawing is enabled only when
	 * oldPhone is non-empty, so a new entry cannot be drawn until a contact with a phone number is
	 * chosen.
	 */
	private void initWidget() {
		Log.e(THIS_FILE, "1whatDoing:" + whatDoing);
		if (!TextUtils.isEmpty(oldGesture)) {
			showToast("请先输入原手势！");
			whatDoing = INPUT_OLD_GESTURE;
		} else {
			whatDoing = NEW_GESTURE_1;
		}

		if (!TextUtils.isEmpty(oldPhone)) {
			mPassWordView.enableTouch();
			layout_titlebar_text.setText(oldName);
			gesture_text.setText(oldName + "  " + oldPhone);
		} else {
			layout_titlebar_text.setText(R.string.gesture_new);
			mPassWordView.disableTouch();
		}

		if (!TextUtils.isEmpty(oldHeadImage)) {
			gesture_ba.setVisibility(View.VISIBLE);
			gesture_add.setVisibility(View.GONE);
			gesture_ba.setImageUrl(oldHeadImage, loader);
		} else {
			gesture_ba.setVisibility(View.GONE);
			gesture_add.setVisibility(View.VISIBLE);
			gesture_ba.setImageUrl("2130837916", loader);
		}
		
		Log.e(THIS_FILE, "2whatDoing:" + whatDoing);
	}

	private void initTitle() {

	}

	@Override
	public void onComplete(String password) {
		Log.e(THIS_FILE, "3whatDoing:" + whatDoing);
		// Empty input is ignored, and the stage is left unchanged.
		if (TextUtils.isEmpty(password)) {
			return;
		}
		switch (whatDoing) {
		case INPUT_OLD_GESTURE:
			// 原手势验证
			if (password.equals(oldGesture)) {
				whatDoing = NEW_GESTURE_1;
				showToast("请输入新手势！");
				mPassWordView.reset();
			} else {
				whatDoing = INPUT_OLD_GESTURE;
				showToast("手势不正确，请重新输入！");
				mPassWordView.markError();
			}
			break;
		case NEW_GESTURE_1:
			// 新手势密码输入
			firstGesture = password;
			whatDoing = NEW_GESTURE_2;
			showToast("再次输入相同手势，以便确认。");
			mPassWordView.reset();
			break;
		case NEW_GESTURE_2:
			// 新手势密码确认输入
			if (password.equals(firstGesture)) {
				// If the pattern is already taken, the flow returns to NEW_GESTURE_1, and the next
				// drawing overwrites firstGesture.
				if (checkGesture(password)) {
					// The file name embeds the gesture string. For example, "1235" gives <image
					// dir>/gesture_1235.png.
					String path = Common.getImagePath(getActivity()) + "/"
							+ "gesture_" + firstGesture + ".png";
					mPassWordView.saveToFile(path);
					ContentValues values = new ContentValues();
					values.put("gesture", firstGesture);
					// The selection is built by joining the strings, so "_id=" plus id gives, for
					// example, "_id=7".
					this.getActivity()
							.getContentResolver()
							.update(SipContacts.CONTACTS_URI_BASE, values,
									"_id=" + id, null);
					this.getActivity().finish();
					showToast("保存成功。");
				} else {
					whatDoing = NEW_GESTURE_1;
					mPassWordView.reset();
				}
			} else {
				// 手势不正确
				whatDoing = NEW_GESTURE_2;
				showToast("手势不正确，请重新输入！");
				mPassWordView.markError();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true when the pattern equals the contact's current gesture, so re-saving it is
	 * allowed, or when no row has it. A null cursor takes the else branch, so the pattern counts
	 * as used and the toast is shown. For example, if another contact stores "1235", the count is
	 * 1 and the result is false.
	 */
	private boolean checkGesture(String password) {
		boolean canUse = false;
		if (password.equals(oldGesture)) {
			canUse = true;
		} else {
			Cursor cur = this
					.getActivity()
					.getContentResolver()
					.query(SipContacts.CONTACTS_URI_BASE,
							null,
							"gesture=?", new String[] { password },
							null);
			if (cur != null && cur.getCount() == 0) {
				canUse = true;
			} else {
				// 手势已被使用
				canUse = false;
				showToast("手势已被使用！请重新设计。");
			}
			if (cur != null) {
				cur.close();
			}
		}
		return canUse;
	}

	/**
	 * Returns null when no row has this _id. The cursor is used without a null check.
	 */
	private Bean_extension getContactInfoByid(int id) {
		Cursor cur = this
				.getActivity()
				.getContentResolver()
				.query(SipContacts.CONTACTS_URI_BASE,
						null,
						"_id=?",
						new String[] { id + "" }, null);
		Bean_extension be = null;
		if (cur.moveToFirst()) {
			be = SipProfile.transCursor2Bean_extension(this.getActivity(), cur);
		}
		cur.close();
		return be;
	}

	@Override
	public void chooseOne(int id) {
		Bean_extension be = getContactInfoByid(id);
		this.id = id;
		oldPhone = be.getPhoneNumber();
		oldGesture = be.getGesture();
		oldName = be.getRealName();
		oldHeadImage = be.getHeadImage();
		initTitle();
		initWidget();
	}
}
