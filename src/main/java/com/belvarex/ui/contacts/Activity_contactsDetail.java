/*
 * Shows one saved contact, found by the _id passed in the intent extra "value". It fills in the
 * name, email and avatar, then builds a horizontal strip of the contact's phone numbers with the
 * middle one enlarged. Dragging the strip scrolls it by hand, and on release it snaps to the
 * number nearest the centre of the screen. Buttons close the screen, reopen the contact in the
 * editor, open sharing, or place a call chosen by the contact's free_mark flag. initWidget must
 * run before initData, because loading writes into the views it looks up; each resume and each
 * click also sends an analytics event.
 */
package com.belvarex.ui.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.belvarex.R;
import com.belvarex.ui.Base_activity;
import com.belvarex.ui.persettings.widgets.ImageCacheManager;
import com.belvarex.ui.shares.Activity_shares;
import com.belvarex.utils.Common;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.contacts.Contacts_phone;
import com.belvarex.utils.contacts.SipContacts;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class Activity_contactsDetail extends Base_activity implements
		View.OnClickListener {

	private Button editIV;

	private ImageView callBtn;
	private ImageView shareBtn;

	private NetworkImageView headimg;
	private LinearLayout phoneContent;
	private HorizontalScrollView phoneScrollContent;

	/**
	 * Index of the phone child currently shown large; doPosition and the pre-draw step read it.
	 */
	private int midPosition;
	private TextView midTV;

	/**
	 * Text sizes passed to setTextSize; the normal size is 5 below the middle size.
	 */
	private float midTextSize, normalTextSize;

	/**
	 * oneTextWidth is an estimated width of one character of the middle number; count is the
	 * number of phone rows.
	 */
	private int oneTextWidth, count;
	/**
	 * Texts of the strip's children in the same order, so phones[k] belongs to child k.
	 */
	private String[] phones;

	/**
	 * wh[0] serves as the viewport width: end items are given that width and the centre point is
	 * wh[0] / 2.
	 */
	private int[] wh;

	private TextView phoneTV, mailTv, realNameTextView;

	private Button backNameBtn;

	private PreferencesProviderWrapper wapper;

	/**
	 * downX is the strip's scroll offset at touch-down; downXP below is the finger's x at the same
	 * moment.
	 */
	private int downX;

	private float downXP;

	/**
	 * Empty until a row loads, so the call button shows the error toast if nothing was found.
	 */
	private String phone = "";

	private String contactsId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_detail);
		wapper = new PreferencesProviderWrapper(this);

		initWidget();

		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onEvent(this, "ContactsDetail");
	}

	/***
	 * 加载数据
	 */
	private void initData() {
		// A missing extra gives 0, and nothing is loaded, leaving the views blank.
		int id = getIntent().getIntExtra("value", 0);
		if (id != 0) {
			Cursor c = getContentResolver().query(SipContacts.CONTACTS_URI_BASE,
					null, "_id=" + id, null, null);
			if (c.getCount() != 0 && c != null) {
				c.moveToFirst();
				contactsId = c.getString(c
						.getColumnIndex("contacts_id"));
				// Builds the phone strip first; the fields read below do not affect it.
				queryAddPhone(contactsId);
				phone = c.getString(c.getColumnIndex("phoneNumber"));
				// Only a stored 1 selects the Agora call path; any other value means a GSM call.
				freemark = c.getInt(c
						.getColumnIndex("free_mark")) == 1 ?
						true : false;
				String realName = c.getString(c
						.getColumnIndex("realName"));
				String extensionCode = c.getString(c
						.getColumnIndex("extensionCode"));
				String userName = c.getString(c
						.getColumnIndex("userName"));
				// Name falls back from realName to userName to extensionCode.
				if (!TextUtils.isEmpty(realName)) {
					realNameTextView.setText(realName);
				} else if (!TextUtils.isEmpty(userName)) {
					realNameTextView.setText(userName);
				} else {
					realNameTextView.setText(extensionCode);
				}
				String email = c.getString(c.getColumnIndex("email"));
				mailTv.setText(email);
				String headUrl = c.getString(c.getColumnIndex("headImage"));
				headimg.setImageUrl(headUrl,
						ImageCacheManager.getInstance().getImageLoader());

			}
			c.close();
		}
	}

	/**
	 * Defaults to a GSM call when no contact row is loaded.
	 */
	private boolean freemark = false;

	private void initWidget() {
		phoneScrollContent = (HorizontalScrollView) findViewById(R.id.contactsDetail_phoneScrollContent);
		phoneContent = (LinearLayout) findViewById(R.id.contactsDetail_phoneContent);
		// The avatar is sized to the intrinsic size of the login_head drawable; all view lookups
		// sit inside this check.
		Drawable d = getResources().getDrawable(R.drawable.login_head);
		if (d != null) {
			headimg = (NetworkImageView) findViewById(R.id.contactsDetail_head);
			headimg.getLayoutParams().height = d.getIntrinsicHeight();

			headimg.getLayoutParams().width = d.getIntrinsicWidth();

			callBtn = (ImageView) findViewById(R.id.contactsDetail_call);
			callBtn.setOnClickListener(this);

			shareBtn = (ImageView) findViewById(R.id.contactsDetail_share);
			shareBtn.setOnClickListener(this);

			editIV = (Button) findViewById(R.id.contactsDetail_editIcon);
			editIV.setOnClickListener(this);

			backNameBtn = (Button) findViewById(R.id.contactsDetail_backText);
			backNameBtn.setOnClickListener(this);

			phoneTV = (TextView) findViewById(R.id.contactsDetail_phoneEdi);
			mailTv = (TextView) findViewById(R.id.contactsDetail_mailEdi);
			realNameTextView = (TextView) findViewById(R.id.contactsDetail_realName);
		}
	}

	@Override
	public void onClick(View v) {
		// Each click sends count=1 plus a key for the button pressed; the event is sent after the
		// switch, even for unknown ids.
		Map<String, String> m = new HashMap<String, String>();
		m.put("count", "1");
		switch (v.getId()) {
		case R.id.contactsDetail_backText:
			m.put("back", "退出");
			finish();
			break;

		case R.id.contactsDetail_editIcon:
			m.put("editIcon", "去编辑联系人");
			Intent i = new Intent(this, Activity_createContacts.class);
			i.putExtra(Activity_createContacts.VALUE_CONTACTS_TAG, Activity_createContacts.TAG_CONTACTS_EDIT);
			// Forwards the same row id so the editor opens this contact.
			i.putExtra("value", getIntent().getIntExtra("value", 0));
			startActivity(i);
			break;

		case R.id.contactsDetail_share:
			m.put("goshare", "去分享页");
			Intent shares = new Intent(this, Activity_shares.class);
			startActivity(shares);
			break;

		case R.id.contactsDetail_call:
			m.put("call", "拨号");
			// Rejects empty numbers and service codes such as "*21#".
			if (TextUtils.isEmpty(phone) || phone.indexOf("*") != -1
					|| phone.indexOf("#") != -1) {
				showToast("请输入正确的号码！");
			} else {
				if (freemark) {
					placeCallAgora(phone);
				} else
					placeCallGsm(phone);
			}
			break;

		default:
			break;
		}
		MobclickAgent.onEvent(this, "ContactsDetail", m);
	}

	/***
	 * 加载数据
	 * 
	 * @param contactsId
	 */
	private void queryAddPhone(String contactsId) {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		// getDimension returns pixels and setTextSize(float) takes sp, so dividing by density
		// turns the pixel value back into a unit-scaled size.
		midTextSize = getResources()
				.getDimension(R.dimen.contacts_detail_phones) / metric.density;
		phoneTV.setTextSize(midTextSize);
		normalTextSize = midTextSize - 5;

		wh = Common.getDevicePix(this);
		Cursor c = getContentResolver().query(
				Contacts_phone.CONTACTS_PHONE_URI_BASE, null,
				"contacts_id=" + contactsId, null, null);
		int i = 0;
		String p;
		// With no phone rows nothing is built: count stays 0 and no listeners are attached.
		if (c.moveToFirst()) {
			count = c.getCount();
			// Middle index: 1 for three numbers, 1 for two, 0 for one.
			midPosition = count / 2;
			phones = new String[count];
			do {
				p = c.getString(c
						.getColumnIndex("phone_number"));// 电话号码
				TextView tv = new TextView(this);
				tv.setSingleLine(true);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				tv.setTextSize(normalTextSize);
				// The middle wins over first and last, so a single number is centred and its
				// container widened to wh[0]. With two numbers, the second gets a right margin of
				// wh[0] so it can scroll to the centre. First and last items are given width wh[0]
				// so the strip can bring them to the centre.
				if (i == midPosition) {// 中间，大字号，居中
					tv.setTextSize(midTextSize);
					tv.setGravity(Gravity.CENTER);
					if (count == 1) {
						phoneContent.getLayoutParams().width = wh[0];
					} else if (count == 2) {
						params.setMargins(0, 0, wh[0], 0);
					}
				} else if (i == 0) {// 第一个，小字号，右对齐
					tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					params.width = wh[0];
				} else if (i == count - 1) {// 最后一个，小字号，左对齐
					tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					params.width = wh[0];
				}
				tv.setPadding(10, 5, 10, 5);
				tv.setTextColor(getResources().getColor(
						R.color.contacts_item_text));
				tv.setLayoutParams(params);
				tv.setText(p);
				phones[i] = p;
				// Inserting at index i keeps the child order equal to the cursor order and to
				// phones.
				phoneContent.addView(tv, i);
				i++;
			} while (c.moveToNext());

			phoneScrollContent.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							// Removing the listener makes this run once, after the first layout,
							// when real widths are known.
							phoneScrollContent.getViewTreeObserver()
									.removeOnPreDrawListener(this);
							TextView mTV = (TextView) (phoneContent
									.getChildAt(midPosition));
							int place_width = mTV.getWidth();
							mTV.getLayoutParams().height = phoneTV.getHeight();
							int contactsPhoneTVLayoutWidth = mTV.getWidth();// 中间TV的宽度
							int off_width = contactsPhoneTVLayoutWidth / 2
									- phoneTV.getWidth() / 2;
							phoneTV.getLayoutParams().width = place_width;
							// The 20 matches the 10-pixel left and right padding. For example, a
							// width of 140 and "13800138000" (11 characters) gives 120 / 11 = 10.
							// An empty number divides by 1 instead of 0.
							oneTextWidth = (place_width - 20)
									/ (phones[midPosition].length() == 0 ? 1
											: phones[midPosition].length());
							// With two numbers, the temporary right margin is removed and the
							// middle item is widened and left-aligned before scrolling under
							// phoneTV.
							if (count == 2) {
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTV
										.getLayoutParams();
								params.setMargins(0, 0, 0, 0);
								mTV.getLayoutParams().width = wh[0];
								mTV.setGravity(Gravity.LEFT
										| Gravity.CENTER_VERTICAL);
								phoneScrollContent.scrollTo(wh[0]
										- phoneTV.getLeft() + off_width, 0);
								Log.e("TAG",
										phoneContent.getWidth() + "wid");
							} else if (count > 1) {
								// With three or more, the strip scrolls by the middle item's
								// screen x, less phoneTV's left, plus off_width, to line it up
								// under phoneTV.
								int[] location = new int[2];
								mTV.getLocationOnScreen(location);
								phoneScrollContent.scrollTo(location[0]
										- phoneTV.getLeft() + off_width, 0);

							} else {
								mTV.getLayoutParams().width = wh[0];
								mTV.setGravity(Gravity.CENTER);
							}
							// Returning true lets this first frame draw.
							return true;
						}
					});
			// Touch handling is added only when there is more than one number to choose from.
			if (count > 1) {
				phoneScrollContent
						.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									downXP = event.getX();
									downX = phoneScrollContent.getScrollX();
									midTV = (TextView) (phoneContent
											.getChildAt(midPosition));
									// Shrinks the current middle on touch-down so only the one
									// picked at release is large.
									midTV.setTextSize(normalTextSize);
									break;
								case MotionEvent.ACTION_MOVE:
									// The drag scrolls by the finger's travel: downX 300, downXP
									// 200 and x 150 give 350.
									phoneScrollContent.scrollTo(
											(int) (downX + downXP - event
													.getX()), 0);
									break;
								case MotionEvent.ACTION_UP:
									int scx = phoneScrollContent
											.getScrollX();
									// At the left end the first number is chosen; at the right end
									// (content width minus wh[0]) the last one is.
									if (scx == 0) {
										midPosition = 0;
										doPosition();
									} else if (scx == (phoneContent
											.getWidth() - wh[0])) {
										midPosition = count - 1;
										doPosition();
									} else {
										int distance = downX - scx;
										int wi;
										// A negative distance means the scroll grew. It picks the
										// first child whose left edge lies within half its width
										// left of the centre: with wh[0] 720 and width 200, the
										// left edge must be in 260..360.
										if (distance < 0) {// 向左
											for (int j = 0; j < count; j++) {
												int[] location = new int[2];
												phoneContent.getChildAt(j)
														.getLocationOnScreen(
																location);
												wi = (phoneContent
														.getChildAt(j).getWidth()) / 2;
												if (location[0] <= wh[0] / 2
														&& location[0] >= (wh[0]
																/ 2 - wi)) {
													midPosition = j;
													break;
												}
											}
										} else if (distance > 0) {// 向右
											for (int j = count - 1; j >= 0; j--) {
												int[] location = new int[2];
												phoneContent.getChildAt(j)
														.getLocationOnScreen(
																location);
												wi = (phoneContent
														.getChildAt(j).getWidth()) / 2;
												if ((location[0] + wi * 2) >= wh[0] / 2
														&& (location[0] + wi * 2) <= (wh[0]
																/ 2 + wi)) {
													midPosition = j;
													break;
												}
											}
										}
										doPosition();
									}
									Log.e("TAG", "--x:" + scx);
									break;
								default:
									break;
								}
								// Consuming every event means the strip moves only through these
								// scrollTo calls.
								return true;
							}

						});

			}
		}
		c.close();
	}

	/**
	 * Enlarges the chosen number, sizes phoneTV to its character count times oneTextWidth, and
	 * scrolls it to the centre. For example, wh[0] 720 and 12 characters at 10 give 120, so pl is
	 * 300. The first item scrolls to its width - 120 - 300 - 10, and any other to its left - 300 +
	 * 10.
	 */
	private void doPosition() {
		midTV = (TextView) (phoneContent.getChildAt(midPosition));
		midTV.setTextSize(midTextSize);
		int contentWidth = phones[midPosition].length() * oneTextWidth;
		phoneTV.getLayoutParams().width = contentWidth;
		int pl = wh[0] / 2 - contentWidth / 2;
		if (midPosition == 0) {
			phoneScrollContent.scrollTo(midTV.getWidth() - contentWidth - pl
					- 10, 0);
		} else {
			phoneScrollContent.scrollTo(midTV.getLeft() - pl + 10, 0);
		}
	}
}
