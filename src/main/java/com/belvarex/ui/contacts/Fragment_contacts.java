/*
 * Shows the contact list from the SipContacts provider in a grid, loaded through a CursorLoader
 * whose where clause is rebuilt from the search box on each edit. When a load finishes, the cursor
 * goes to the adapter and is walked once to fill two maps: group letter to first row position for
 * the A-to-Z bar, and group letter to each row's first character and position for a floating
 * second-level list. Touching a letter jumps the grid and adds that list to the window as an
 * overlay, which a Handler message removes two seconds after release or when scrolling stops. The
 * operating_now flag decides whether a tap opens a popup of call, share and detail buttons placed
 * around the avatar, or reports the contact to a chooser listener and removes the fragment.
 */
package com.belvarex.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.belvarex.R;
import com.belvarex.ui.Base_fragment;
import com.belvarex.ui.Base_fragmentactivity;
import com.belvarex.ui.SipHome;
import com.belvarex.ui.contacts.Adapter_framgentContacts.ContactsRowInfos;
import com.belvarex.ui.contacts.Adapter_framgentContacts.OnContactAction;
import com.belvarex.ui.persettings.widgets.ImageCacheManager;
import com.belvarex.ui.shares.Activity_shares;
import com.belvarex.utils.Common;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.contacts.Contacts_phone;
import com.belvarex.utils.contacts.SipContacts;
import com.belvarex.widgets.AToZSlideView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 通讯录界面
 */
public class Fragment_contacts extends Base_fragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		AToZSlideView.OnTouchingLetterChangedListener,
		SwipeRefreshLayout.OnRefreshListener, OnClickListener {

	// *****************************成员*****************************//
	/** 列表 */
	private GridView lv;
	/** 适配器 */
	private Adapter_framgentContacts adapter;
	/** 加载进度 */
	private LinearLayout progressContiner;
	/** 通讯录数量 */
	private TextView contactsCountView;
	/** 通讯录内容主体 */
	private LinearLayout contentLay;
	/** 列表隐藏试图 */
	private View listContiner;
	/** 字母滑动控件 */
	private AToZSlideView atozView;

	/**
	 * Receives the chosen contact id when a row is tapped while operating_now is false;
	 * viewDetails calls it without a check, so a host using this fragment as a picker must set it
	 * before rows are tapped.
	 */
	private OnChooseContact chooseContactListener = null;

	/**
	 * 设置选择通讯录监听
	 * 
	 * @param l
	 */
	public void setOnChooseContactListener(OnChooseContact l) {
		chooseContactListener = l;
	}

	/** pref封装 */
	private PreferencesProviderWrapper prefProviderWrapper;

	/** 记录字母分组点的位置（字母--字母所对的数字） */
	private HashMap<String, String> charPosition = new HashMap<String, String>();
	/** 记录二级列表要展示的字母数据：key--字母，value----字母对应的数据某些信息（位置） */
	private HashMap<String, ArrayList<Bean_firstwordPosition>> secondeFirstWordList = new HashMap<String, ArrayList<Bean_firstwordPosition>>();

	/** true--点击联系人弹出操作菜单，false--点击联系人即选中该联系人 */
	private boolean operating_now = true;
	/** 添加联系人图标 */
	private ImageView addContactBtn;
	/** 刷新 */
	private SwipeRefreshLayout refreshLay;
	/** 搜索框 */
	private EditText contactsSerchEdi;
	/**
	 * Where clause for the loader; null selects every row. afterTextChanged rebuilds it and
	 * restarts loader 0, and onCreateLoader reads it.
	 */
	private String selection = null;
	/** 清空 */
	private ImageView clearIcon;
	/** 搜索图标 */
	private ImageView searchIcon;
	/**
	 * The floating second-level list; it is non-null only while attached to the window, so
	 * showCustomToast adds it once and cancelCustomToast removes it once.
	 */
	private View fview;
	/**
	 * Window manager and layout params for the overlay, both set the first time the overlay is
	 * shown.
	 */
	private WindowManager wm;
	private WindowManager.LayoutParams params;

	/** popwindow */
	private PopupWindow pw;

	/** 二级列表适配器 */
	private Adapter_secondQuickSelect secondAdapter;

	/**
	 * Device pixel size from Common.getDevicePix; index 0 sizes the overlay's width and x offset,
	 * index 1 its height.
	 */
	private int[] wh;

	// ***************************行为************************************//
	/**
	 * 获取通讯录界面状态
	 * 
	 * @return
	 */
	public boolean isOperating_now() {
		return operating_now;
	}

	public void setOperating_now(boolean operating_now) {
		this.operating_now = operating_now;
	}

	/**
	 * 获取适配器的编辑状态
	 * 
	 * @return
	 */
	public boolean getAdapterEditStatus() {
		// The adapter is created in onCreateView, so this getter and setAdapterEditStatus need the
		// view to exist first.
		return adapter.isEditStatus();
	}

	/**
	 * 设置适配器的编辑状态
	 * 
	 * @param tag
	 */
	public void setAdapterEditStatus(boolean tag) {
		adapter.setEditStatus(tag);
		adapter.notifyDataSetChanged();
		// Entering edit status turns off tap-to-operate mode and leaving it turns it back on,
		// keeping the two flags opposite.
		setOperating_now(!tag);
	}

	/*************************** 系统回调方法 *********************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefProviderWrapper = new PreferencesProviderWrapper(getActivity());
		// operating_now starts true only when the host's activityName passes this comparison with
		// "SipHome"; otherwise taps on rows pick a contact.
		if (((Base_fragmentactivity) this.getActivity()).activityName == "SipHome") {
			operating_now = true;
		} else {
			operating_now = false;
		}
		
		wh = Common.getDevicePix(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contacts, null);

		/* 通讯录数量 */
		contactsCountView = (TextView) view.findViewById(R.id.contactsCount);

		/* 搜索框 */
		contactsSerchEdi = (EditText) view
				.findViewById(R.id.contactsSearchEditView);
		// Each edit rebuilds the selection and restarts the loader, so the grid filters as the
		// user types.
		contactsSerchEdi.addTextChangedListener(new myTextWatcher());
		/* 搜索图标 */
		searchIcon = (ImageView) view.findViewById(R.id.contactsSearchIcon);
		searchIcon.setOnClickListener(this);
		clearIcon = (ImageView) view.findViewById(R.id.contactsClearIcon);
		clearIcon.setOnClickListener(this);
		/* 刷新 */
		refreshLay = (SwipeRefreshLayout) view
				.findViewById(R.id.refresh_layout);
		refreshLay.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		refreshLay.setOnRefreshListener(this);
		listContiner = view.findViewById(R.id.listContainer);
		/* 内容主体 */
		contentLay = (LinearLayout) view.findViewById(R.id.contentContainer);
		/* 字母视图 */
		atozView = (AToZSlideView) view.findViewById(R.id.atozSlid);
		// The bar is set to the intrinsic width, in pixels, of the atozbar drawable.
		atozView.setOnTouchingLetterChangedListener(this);
		Drawable atozD = getResources().getDrawable(R.drawable.atozbar);
		int withd = atozD.getIntrinsicWidth();
		atozView.getLayoutParams().width = withd;

		/* 适配器 */
		adapter = new Adapter_framgentContacts(getActivity(), null);
		adapter.setOnContactActionListener(new OnContactAction() {

			@Override
			public void viewDetails(View v, int id, String num, int position) {
				// A tap while rows are in edit status first leaves edit status and restores the
				// title and left button, then falls through with operating_now now true, so the
				// popup opens.
				if (adapter.isEditStatus()) {
					((SipHome) getActivity()).setTitle(getActivity().getString(R.string.menu_bottom_contacts));
					((SipHome) getActivity()).titleLeftBtn
							.setImageResource(R.drawable.add);
					operating_now = true;
					adapter.setEditStatus(false);
					adapter.notifyDataSetChanged();
				}
				if (operating_now) {
					showPop(v, id, num, position);
				} else {
					Log.e("zhelima", "zheli");
					// Picker mode reads the id from the row's tag rather than the id argument,
					// then the fragment removes itself after reporting it.
					ContactsRowInfos info = (ContactsRowInfos) v.getTag();
					chooseContactListener.chooseOne(info.id);
					getFragmentManager().beginTransaction().remove(
							Fragment_contacts.this).commit();
				}
			}

			@Override
			public void placeCall(String number, String accId) {
				if (operating_now) {
					// matches needs the whole string to fit, so only ASCII digits pass: "123a",
					// "+8612" and an empty string all get the toast.
					boolean result = number.matches("[0-9]+");
					if (!result) {
						showToast("请输入正确的号码！");
					} else {
						((SipHome) getActivity()).placeCallAgora(number);
					}
				}
			}

			@Override
			public void placeGsmCall(String number) {
				// GSM calls are placed only in operating mode; in picker or edit mode the tap does
				// nothing.
				if (operating_now) {
					((SipHome) getActivity()).placeCallGsm(number);
				}
			}

			@Override
			public void deleteContacts(String phoneNum, int id, String contactsId) {
				// Deletes the row from the app's contacts table by its _id, its phone rows by
				// contacts_id, then the system RawContacts with that contact_id; both ids are
				// concatenated into the where clauses.
				getActivity().getContentResolver().delete(
						SipContacts.CONTACTS_URI_BASE, "_id=" + id, null);
				getActivity().getContentResolver().delete(
						Contacts_phone.CONTACTS_PHONE_URI_BASE,
						"contacts_id=" + contactsId, null);
				getActivity().getContentResolver().delete(
						ContactsContract.RawContacts.CONTENT_URI,
						"contact_id = " + contactsId, null);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void longClick() {
				// A long press turns off operating mode and switches the title and left button to
				// the edit look.
				setOperating_now(false);
				((SipHome) getActivity()).setTitle(getActivity().getString(R.string.edit_contacts));
				((SipHome) getActivity()).titleLeftBtn
						.setImageResource(R.drawable.titlebar_delete_pressed);
			}
		});

		/* 加载数据 */
		progressContiner = (LinearLayout) view
				.findViewById(R.id.progressContainer);
		/* 初始化列表 */
		lv = (GridView) view.findViewById(android.R.id.list);
		lv.setAdapter(adapter);

		/* 添加通讯录图标 */
		addContactBtn = (ImageView) view.findViewById(R.id.add_contacts);
		addContactBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addOneContacts();
			}
		});

		// Loader id 0 is the one the search watcher restarts; initLoader reuses an existing loader
		// when the view is re-created and delivers its last result again.
		getLoaderManager().initLoader(0, null, this);
		return view;
	}

	/**
	 * 显示popwin
	 * 
	 * @param v
	 * @param id
	 * @param num
	 * @param position
	 */
	private void showPop(View v, int id, String num, int position) {
		Log.e("TAG", "==============" + position);
		final ContactsRowInfos info = (ContactsRowInfos) v.getTag();
		View contentView = null;
		LayoutInflater inflater;
		try {
			inflater = LayoutInflater.from(getActivity());
			contentView = inflater.inflate(R.layout.layout_zhezhao, null);
			TextView other = (TextView) contentView
					.findViewById(R.id.layout_zhezhaoOther);
			// Tapping the mask area outside the buttons closes the popup.
			other.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pw.isShowing()) {
						pw.dismiss();
					}
				}
			});
		} catch (Exception e1) {
		}
		Drawable d = getResources().getDrawable(R.drawable.login_head);
		AbsoluteLayout layout = (AbsoluteLayout) contentView
				.findViewById(R.id.layout_zhezhaoAbsLay);
		NetworkImageView headIV = (NetworkImageView) contentView
				.findViewById(R.id.layout_zhezhaoHead);
		// Both sides come from the login_head drawable's intrinsic width, so the avatar is square.
		headIV.getLayoutParams().width = d.getIntrinsicWidth();
		headIV.getLayoutParams().height = d.getIntrinsicWidth();
		headIV.setDefaultImageResId(R.drawable.login_head);
		headIV.setErrorImageResId(R.drawable.login_head);
		// The avatar loads through Volley's NetworkImageView with the shared image loader;
		// login_head shows while loading and on error.
		headIV.setImageUrl(info.headUrl, ImageCacheManager.getInstance()
				.getImageLoader());

		// 根据头像在屏幕上的位置选择三个按钮环绕的角度
		int[] locations = new int[2];
		v.getLocationOnScreen(locations);
		// checkPostionView sorts the row's x position into 1, 2 or 3; any other result leaves all
		// three angles at 0.
		int lmr = Common.checkPostionView(locations[0], getActivity());
		int[] angles = new int[3];
		// Buttons sit at x = centre - d*cos(a), y = centre - d*sin(a), so 90 is straight above the
		// centre, 0 to its left, 150 upper right and 210 lower right. Share takes angles[0], call
		// angles[1], detail angles[2].
		switch (lmr) {
		case 1:
			angles[0] = 90;
			angles[1] = 150;
			angles[2] = 210;
			break;
		case 2:
			angles[0] = 30;
			angles[1] = 90;
			angles[2] = 150;
			break;
		case 3:
			angles[0] = 0;
			angles[1] = 60;
			angles[2] = 120;
			break;
		}
		int left = locations[0];
		int top = locations[1];
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) headIV.getLayoutParams();
		// Puts the avatar's top-left at the row's screen position inside the full-screen
		// AbsoluteLayout.
		params.x = left;
		params.y = top;

		int headH = v.getHeight() + 15;
		// The locations now hold the row's centre; both offsets use getHeight() / 2.
		locations[0] = locations[0] + v.getHeight() / 2;
		locations[1] = locations[1] + v.getHeight() / 2;
		// 电话
		Drawable callD = getResources().getDrawable(R.drawable.btn_zhezhao_call);
		int cH = callD.getIntrinsicHeight();
		int cW = callD.getIntrinsicWidth();
		// cD is the distance from the centre to a button's centre: half the button height plus
		// half headH. Example: a row 105 px high gives headH 120, and a 60 px button gives cD (60
		// + 120) / 2 = 90.
		int cD = (cH + headH) / 2;
		ImageView callIV = new ImageView(getActivity());
		callIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty numbers or those containing * or # get the toast; unlike placeCall, this
				// accepts + and other characters.
				if (TextUtils.isEmpty(info.phone) || info.phone.indexOf("*") != -1 || info.phone.indexOf("#") != -1) {
					showToast("请输入正确的号码！");
				} else {
					Map<String, String> m = new HashMap<String, String>();
					m.put("ContactsCall", "拨号");
					m.put("count", "1");
					// Each popup action logs a "Contacts" event to Umeng with its own key and a
					// count of 1.
					MobclickAgent.onEvent(getActivity(), "Contacts", m);
					((SipHome) getActivity()).placeCallAgora(info.phone);
					pw.dismiss();
				}
			}
		});
		callIV.setImageResource(R.drawable.btn_zhezhao_call);
		// Subtracting half the width centres the button on its point. Example: centre (200, 300),
		// angle 90, cD 90, cW 60 gives x 200 - 0 - 30 = 170 and y 300 - 90 - 30 = 180.
		AbsoluteLayout.LayoutParams cParams = new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				(int) (locations[0] - cD * Math.cos((angles[1] * Math.PI) / 180)
						- cW / 2),
				(int) (locations[1] - cD * Math.sin((angles[1] * Math.PI) / 180)
						- cW / 2));
		callIV.setLayoutParams(cParams);
		layout.addView(callIV);

		// 分享
		Drawable shareD = getResources().getDrawable(
				R.drawable.btn_zhezhao_share);
		int sH = shareD.getIntrinsicHeight();
		int sW = shareD.getIntrinsicWidth();
		// Recomputed for the share drawable's height; the detail button below reuses this value.
		cD = (sH + headH) / 2;
		ImageView shareIV = new ImageView(getActivity());
		shareIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent shares = new Intent(getActivity(), Activity_shares.class);
				shares.putExtra("value", info.id);
				startActivity(shares);
				Map<String, String> m = new HashMap<String, String>();
				m.put("ContactsShare", "去分享页");
				m.put("count", "1");
				MobclickAgent.onEvent(getActivity(), "Contacts", m);
				pw.dismiss();
			}
		});
		shareIV.setImageResource(R.drawable.btn_zhezhao_share);
		AbsoluteLayout.LayoutParams sParams = new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT,
				(int) (locations[0] - cD * Math.cos((angles[0] * Math.PI) / 180)
						- sW / 2),
				(int) (locations[1] - cD * Math.sin((angles[0] * Math.PI) / 180)
						- sW / 2));
		shareIV.setLayoutParams(sParams);
		layout.addView(shareIV);

		// 个人
		ImageView persionalIV = new ImageView(getActivity());
		persionalIV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到详情页
				Intent detail = new Intent(getActivity(),
						Activity_contactsDetail.class);
				detail.putExtra("value", info.id);
				getActivity().startActivity(detail);
				Map<String, String> m = new HashMap<String, String>();
				m.put("ContactsGoContactsDetail", "去联系人详情页");
				m.put("count", "1");
				MobclickAgent.onEvent(getActivity(), "Contacts", m);
				pw.dismiss();
			}
		});
		persionalIV.setImageResource(R.drawable.btn_zhezhao_persional);
		// The detail button takes the share drawable's size as a fixed width and height, while the
		// other two wrap content.
		AbsoluteLayout.LayoutParams pParams = new AbsoluteLayout.LayoutParams(sW, sH,
				(int) (locations[0] - cD
						* Math.cos((angles[2] * Math.PI) / 180) - sW / 2),
				(int) (locations[1] - cD
						* Math.sin((angles[2] * Math.PI) / 180) - sW / 2));
		persionalIV.setLayoutParams(pParams);
		layout.addView(persionalIV);

		// Focusable plus a background drawable lets the back key and outside touches dismiss the
		// popup; the field is replaced on each showPop, and the button listeners dismiss whichever
		// popup it holds.
		pw = new PopupWindow(contentView, AbsoluteLayout.LayoutParams.MATCH_PARENT,
				AbsoluteLayout.LayoutParams.MATCH_PARENT);
		pw.setFocusable(true);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
		// listContiner only supplies the window token; at full size with CENTER and no offset the
		// popup covers the screen.
		pw.showAtLocation(listContiner, Gravity.CENTER, 0, 0);
	}

	// 添加一个联系人
	private void addOneContacts() {
		Intent i = new Intent(getActivity(), Activity_createContacts.class);
		startActivity(i);
	}

	/**
	 * 加载通讯录列表数据
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {

		// The ascending firstword sort is what the grouping walk in onLoadFinished depends on,
		// since it compares each sampled row only with the one three rows earlier.
		return new CursorLoader(getActivity(),
				SipContacts.CONTACTS_URI_BASE, null, selection, null,
				" firstword asc");
	}

	/**
	 * 更新通讯录列表，每隔三条按firstword首字母确定字母分组（数字开头的归入#分组），
	 * 记录各分组的起始位置，并为二级列表收集每个分组内联系人的首字及位置
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Both maps are rebuilt from scratch on every load, including each search restart.
		secondeFirstWordList.clear();
		charPosition.clear();
		int dataSize = data.getCount();
		contactsCountView.setText("共" + dataSize + "位联系人");
		// When no copy state is stored, the failed state is used.
		int copyState = prefProviderWrapper
				.getPreferenceIntegerValueHaveDefault(
						SipHome.POST_LOCAL_CONTACTS_COPY_STATE, SipHome.POST_LOCAL_CONTACTS_STATE_COPY_FAILE);
		if (dataSize > 0) {
			contentLay.setVisibility(View.VISIBLE);
			// With rows the add button hides; with none it shows unless the local contacts copy
			// has succeeded.
			addContactBtn.setVisibility(View.GONE);
			adapter.swapCursor(data);
		} else {
			contentLay.setVisibility(View.GONE);
			adapter.swapCursor(data);
			if (copyState != SipHome.POST_LOCAL_CONTACTS_STATE_COPY_SUCCESS) {
				addContactBtn.setVisibility(View.VISIBLE);
			}
		}
		listContiner.setVisibility(View.VISIBLE);
		// The spinner stays while the copy is in progress, even if the list already shows rows.
		if (copyState != SipHome.POST_LOCAL_CONTACTS_STATE_COPY_ING) {
			progressContiner.setVisibility(View.GONE);
		}

		int position = 0;
		// 当前的
		String currentSeparate = "";
		if (data.moveToFirst()) {
			do {
				// Groups are sampled every third row. With firstwords a, a, b, b, b, c, only rows
				// 0 and 3 are read, giving A at 0 and B at 3; C gets no entry, and rows 2 and 5
				// land in the A and B lists.
				if (position % 3 == 0) {
					String seprartorStr = data.getString(
							data.getColumnIndex("firstword"))
							.substring(0, 1).toUpperCase();
					String preSeprartorStr = "";
					int prePosition = position - 3;
					// Reads the row three back, then moves back so the realName read below and the
					// loop's moveToNext continue from the current row.
					if (prePosition >= 0 && data.moveToPosition(prePosition)) {
						preSeprartorStr = data.getString(
								data.getColumnIndex("firstword"))
								.substring(0, 1).toUpperCase();
					}
					data.moveToPosition(position);
					// 判断新取得的分组跟前一个分组是否一样，不一样则要重现存放分组数量
					if (seprartorStr != preSeprartorStr
							&& !seprartorStr.equalsIgnoreCase(preSeprartorStr)) {
						char[] chrs = seprartorStr.toCharArray();
						// v defaults to 100, which is above '9' (57), so a digit at row 0 still
						// records "#" at position 0.
						int v = 100;
						if (!TextUtils.isEmpty(preSeprartorStr)) {
							v = preSeprartorStr.toCharArray()[0];
						}
						// Any first character whose code is at or below '9', digits and also
						// spaces and most symbols, goes to "#"; a digit sample after another digit
						// keeps the first "#" position.
						if (chrs[0] <= '9') {
							seprartorStr = "#";
							if (v > '9') {
								charPosition.put(seprartorStr, position + "");
							}
						} else {
							charPosition.put(seprartorStr, position + "");
						}
						// This runs for every new letter and for the first digit, so position 0
						// always creates a list and the lookup below never hits a missing key for
						// it; later digits stay in the "#" list.
						if (!seprartorStr.equals(currentSeparate)) {
							currentSeparate = seprartorStr;
							secondeFirstWordList.put(currentSeparate,
									new ArrayList<Bean_firstwordPosition>());
						}
					}
				}
				// 存数据到当前分组
				Bean_firstwordPosition bean = new Bean_firstwordPosition();
				// Stores the first character of realName and the row position; each row goes into
				// the list of the last group created, not the group its own firstword would give.
				bean.setFirstWord(data.getString(
						data.getColumnIndex("realName")).substring(0, 1));
				bean.setPosition(position);
				secondeFirstWordList.get(currentSeparate).add(bean);

				position++;
			} while (data.moveToNext());
		}
	}

	/**
	 * 重置Loader时触发，清空界面，显示进度条
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The old cursor is no longer valid here, so the adapter drops it and the spinner shows
		// until the next load.
		adapter.swapCursor(null);
		progressContiner.setVisibility(View.VISIBLE);
		contentLay.setVisibility(View.GONE);
		addContactBtn.setVisibility(View.GONE);
	}

	/**
	 * 字母Bar滑动时显示当前选中字母的二级列表并跳到列表对应的分类处
	 */
	@Override
	public void onTouchingLetterChanged(String s) {
		// charPosition holds only sampled group starts, so letters without one are ignored.
		if (!TextUtils.isEmpty(charPosition.get(s))) {
			// Cancelling the pending removal keeps the overlay up while the finger is still
			// moving.
			toastHandler.removeMessages(TOAST_MESSAGE_ID);
			showCustomToast(s);
			int position = Integer.parseInt(charPosition.get(s));
			lv.setSelection(position);
		}
	}

	/**
	 * 当在字母bar上松手时触发，开始悬浮窗2秒后自动消失的倒数
	 */
	@Override
	public void onTouchingLetterUp() {
		// The overlay is removed two seconds after release unless a later touch or scroll cancels
		// the message.
		toastHandler.sendEmptyMessageDelayed(TOAST_MESSAGE_ID, 2000);
	}

	/**
	 * 显示悬浮的二级列表
	 * 
	 * @param s
	 */
	private void showCustomToast(String s) {
		ArrayList<Bean_firstwordPosition> data = secondeFirstWordList.get(s);
		ListView seclv;
		// The overlay is created once; later calls reuse it and change only the title, listeners
		// and adapter.
		if (fview == null) {
			wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			params = new WindowManager.LayoutParams();
			// With RIGHT gravity, x is an inset from the right edge. Example: on a 1080 x 1920
			// screen, x is 135, width 180 and height 640.
			params.x = wh[0]/8;
			// 设置图片格式，效果为背景透明
			params.format = PixelFormat.RGBA_8888;
			params.gravity = Gravity.RIGHT;
			params.width = wh[0]/6;
			params.height = wh[1]/3;
			fview = LayoutInflater.from(getActivity()).inflate(
					R.layout.layout_firstword_list, null);
			// 显示自定义悬浮窗口
			wm.addView(fview, params);
		}

		// 内容
		TextView tv = (TextView) fview.findViewById(R.id.firstwordTV);
		// The title doubles as the map key that the item click reads back.
		tv.setText(s);
		// 列表
		seclv = (ListView) fview.findViewById(R.id.firstwordListView);
		seclv.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// 当不滚动时
				case OnScrollListener.SCROLL_STATE_IDLE:

					// Idle schedules removal and any scroll cancels it, so the overlay stays while
					// the list moves.
					toastHandler.sendEmptyMessageDelayed(TOAST_MESSAGE_ID, 2000);
					break;
				default:
					toastHandler.removeMessages(TOAST_MESSAGE_ID);
					break;
				}
			}

			// firstVisibleItem当前第一个可见的item的位置,
			// visibleItemCount当前可见的item个数,
			// totalItemCount全部的item数
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		seclv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) fview.findViewById(R.id.firstwordTV);
				// Looks up the group by the title text, so the title must stay equal to a key in
				// secondeFirstWordList.
				Bean_firstwordPosition b = secondeFirstWordList.get(tv.getText().toString()).get(position);

				lv.setSelection(b.getPosition());
				secondAdapter.setCurrentChcekedItem(position);
				secondAdapter.notifyDataSetChanged();
				// Clicking restarts the two-second countdown from now.
				toastHandler.removeMessages(TOAST_MESSAGE_ID);
				toastHandler.sendEmptyMessageDelayed(TOAST_MESSAGE_ID, 2000);
			}
		});

		// 设置数据
		if (data != null && data.size() > 0) {
			secondAdapter = new Adapter_secondQuickSelect(getActivity(), data);
			seclv.setAdapter(secondAdapter);

		}
	}

	/** 自定义的toast */
	Toast t = null;
	/**
	 * The only message id the handler acts on; removeMessages and the delayed sends all use it.
	 */
	private final int TOAST_MESSAGE_ID = 4097;

	/**
	 * Built with no looper argument, the handler runs messages on the thread that created the
	 * fragment.
	 */
	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TOAST_MESSAGE_ID:
				cancelCustomToast();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 删除悬浮的字母信息
	 */
	private void cancelCustomToast() {
		// The null check makes repeated calls harmless, and clearing fview lets showCustomToast
		// add a fresh overlay next time.
		if (fview != null) {
			WindowManager wm = (WindowManager) getActivity()
					.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(fview);
			fview = null;
		}
	}

	@Override
	public void onDestroyView() {
		// The overlay and its pending removal belong to this view.
		toastHandler.removeMessages(TOAST_MESSAGE_ID);
		cancelCustomToast();
		super.onDestroyView();
	}

	@Override
	public void onRefresh() {
		// Refresh is only passed to SipHome in operating mode; otherwise the spinner is stopped at
		// once.
		if (operating_now) {
			((SipHome) getActivity()).setOnResumed(false);
			((SipHome) getActivity()).refreshFreeContacts();
		} else {
			setRefreshing(false);
		}
	}
	
	/**
	 * 设置刷新
	 */
	public void setRefreshing(boolean b) {
		// Guards calls made before onCreateView has found the layout.
		if (refreshLay != null) {
			refreshLay.setRefreshing(b);
		}
	}

	class myTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		/**
		 * True while the box is empty; it toggles the search and clear icons.
		 */
		private boolean state = true;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String context = s.toString();
			state = TextUtils.isEmpty(context);
			searchIcon.setVisibility(state ? View.VISIBLE : View.GONE);
			clearIcon.setVisibility(!state ? View.VISIBLE : View.GONE);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String content = s.toString();
			// Example: "ab" gives firstword like '%a%b%' or firstword like '%ab%' or realName like
			// '%a%b%'; each single quote is doubled so it stays inside the literal.
			if (!TextUtils.isEmpty(content)) {
				char[] splitContent = content.toCharArray();
				String split1 = "firstword like '%";
				// 单引号需转义，避免破坏查询语句
				for (int i = 0; i < splitContent.length; i++) {
					split1 += (splitContent[i] == '\'' ? "''" : String.valueOf(splitContent[i])) + "%";
				}
				split1 += "' or firstword like '%"
						+ content.replace("'", "''") + "%' or realName like '%";
				for (int i = 0; i < splitContent.length; i++) {
					split1 += (splitContent[i] == '\'' ? "''" : String.valueOf(splitContent[i])) + "%";
				}
				split1 += "'";
				selection = split1;
			} else {
				// An empty box clears the filter so the next load returns every contact.
				selection = null;
			}
			// 从新查询更新
			getLoaderManager().restartLoader(0, null, Fragment_contacts.this);
		}
	}

	public interface OnChooseContact {
		/**
		 * Called with the id from the tapped row's tag, right before the fragment removes itself.
		 */
		void chooseOne(int contactId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contactsClearIcon:
			// Clearing the text fires the watcher, which resets the selection and reloads the full
			// list.
			contactsSerchEdi.setText("");
			break;
		default:
			break;
		}
	}
}
