/*
 * Sets or changes the drawn gesture tied to one phone number. The current name, number, gesture
 * and head image come from the activity intent or from a contact picked in Fragment_contacts, and
 * initWidget picks the starting step from them. onComplete, called by LocusPassWordView after each
 * drawing, advances a three-step state in whatDoing: match the old gesture when one exists, draw a
 * new one, then draw it again. When the two drawings agree, the pattern image is saved as a PNG
 * and the gesture column is written for rows with that phone number. checkGesture rejects a new
 * pattern that is already stored on another row.
 */
package com.belvarex.ui.gesture;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.belvarex.R;
import com.belvarex.database.DBManager;
import com.belvarex.ui.Base_fragment;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.ui.contacts.Fragment_contacts;
import com.belvarex.ui.gesture.widgets.LocusPassWordView;
import com.belvarex.ui.persettings.widgets.HeadView;
import com.belvarex.ui.persettings.widgets.ImageCacheManager;
import com.belvarex.utils.Common;
import com.belvarex.utils.CompatibleUtils;

public class Activity_gesture_edit_contacts extends Base_fragment implements LocusPassWordView.OnCompleteListener,Fragment_contacts.OnChooseContact{
	private static final String THIS_FILE = "Activity_gesture_edit_contacts";
	/**
	 * Holds one of INPUT_OLD_GESTURE, NEW_GESTURE_1 or NEW_GESTURE_2 and decides how the next
	 * drawing is handled.
	 */
	private int whatDoing;
	private String oldGesture;
	/**
	 * The pattern from the first new drawing; the confirming drawing must equal it.
	 */
	private String firstGesture;
	private static final int INPUT_OLD_GESTURE = 0;
    private static final int NEW_GESTURE_1 = 1;
    private static final int NEW_GESTURE_2 = 2;
    private String oldName;
    private String oldPhone;
    private String oldHeadImage;
    private HeadView gesture_ba;
    private TextView layout_titlebar_text,gesture_text;
    private ImageView layout_titlebar_leftBtn;
    /**
     * Set to the picked contact's _id by chooseOne.
     */
    private int id;
    private LocusPassWordView mPassWordView;
    private com.android.volley.toolbox.ImageLoader loader;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.activity_gesture_edit_contacts, container,false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The intent values must be loaded before initWidget runs below, because initWidget
		// branches on them.
		initDate();
		mPassWordView = (LocusPassWordView) view.findViewById(R.id.mPassWordView_contacts);
        mPassWordView.setOnCompleteListener(this);
        gesture_text=(TextView) view.findViewById(R.id.gesture_text_contacts);
        layout_titlebar_text = (TextView) view.findViewById(R.id.layout_titlebar_title);
        layout_titlebar_leftBtn = (ImageView) view.findViewById(R.id.layout_titlebar_leftBtn);
        layout_titlebar_leftBtn.setImageResource(R.drawable.back);
        layout_titlebar_leftBtn.setVisibility(View.VISIBLE);
        gesture_ba=(HeadView) view.findViewById(R.id.gesture_ba);
        CompatibleUtils.setBackgroud(view.findViewById(R.id.head_view_rl), null);
        gesture_ba.setErrorImageResId(R.drawable.gesture_item_background);
        gesture_ba.setDefaultImageResId(R.drawable.login_head);
        loader=ImageCacheManager.getInstance().getImageLoader();
        // Tapping the head image opens Fragment_contacts over the screen with this fragment as
        // listener, and the pick returns through chooseOne.
        gesture_ba.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				Fragment_contacts fc=new Fragment_contacts();
				fc.setOnChooseContactListener(Activity_gesture_edit_contacts.this);
				getActivity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fc).commit();
				getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null);
			}
		});
        layout_titlebar_leftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishes the host activity, closing the whole screen rather than just this
				// fragment.
				getActivity().finish();
				
			}
		});
        initTitle();
        initWidget();
		
	}
    private void initDate() {
        Intent getDate = getActivity().getIntent();
        id = getDate.getIntExtra("oldGesture", -1);
        oldGesture = getDate.getStringExtra("oldGesture");
        oldName = getDate.getStringExtra("oldName");
        oldPhone = getDate.getStringExtra("oldPhone");
        oldHeadImage = getDate.getStringExtra("oldHeadImage");


    }

    private void initWidget() {
    	Log.e(THIS_FILE, "1whatDoing:"+whatDoing);
        if (TextUtils.isEmpty(oldGesture)) {
            whatDoing = NEW_GESTURE_1;// 走到第一步输入新手势
        } else {
            whatDoing = INPUT_OLD_GESTURE;// 走到输入原手势

            showToast("请先输入原手势！");
            
        }
        // Drawing is enabled only when a phone number is known; without one the title shows the
        // new-gesture string and touch stays off until a later initWidget call, such as from
        // chooseOne, finds a number.
        if (!TextUtils.isEmpty(oldPhone)) {
            mPassWordView.enableTouch();
            layout_titlebar_text.setText(oldName);
            gesture_text.setText(oldName + "  " + oldPhone);
        } else {
            layout_titlebar_text.setText(R.string.gesture_new);
            mPassWordView.disableTouch();
        }
        // With an image URL the head view shows it; otherwise the view is hidden.
        if (!TextUtils.isEmpty(oldHeadImage)) {
            gesture_ba.setVisibility(View.VISIBLE);
            gesture_ba.setImageUrl(oldHeadImage, loader);
        } else {
        	gesture_ba.setVisibility(View.GONE);
        	gesture_ba.setImageUrl("2130837977", loader);
        }
        Log.e(THIS_FILE, "2whatDoing:"+whatDoing);
    }

    private void initTitle() {
    }
	@Override
	public void onComplete(String password) {
		Log.e(THIS_FILE, "password:"+password);
    	Log.e(THIS_FILE, "3whatDoing:"+whatDoing);
        // An empty pattern is ignored and leaves the current step unchanged.
        if(TextUtils.isEmpty(password)){
            return ;
        }
        switch (whatDoing) {
        case INPUT_OLD_GESTURE:
            // E.g. with stored gesture "123", drawing "123" moves to NEW_GESTURE_1 and clears the
            // pad; any other drawing keeps this step and marks the pattern as wrong.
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
        	// firstGesture is stored before the check; if the check fails the step goes back to
        	// NEW_GESTURE_1, so the next drawing replaces it.
        	firstGesture = password;
            whatDoing = NEW_GESTURE_2;
            if (checkGesture(password)) {
                showToast("再次输入相同手势，以便确认。");
                mPassWordView.reset();
            } else {
                mPassWordView.reset();
                whatDoing = NEW_GESTURE_1;
            }
            break;
        case NEW_GESTURE_2:
            // On a mismatch the step stays at NEW_GESTURE_2, so only the confirming drawing is
            // retried; on a match checkGesture runs again before anything is saved.
            if (password.equals(firstGesture )) {
                if (checkGesture(password)) {
                    // 保存图片
                    String path = Common.getImagePath(getActivity()) + "/" + "gesture_"
                              + firstGesture+ ".png";
                    mPassWordView.saveToFile(path);

                    ContentValues values = new ContentValues();
                    values.put("gesture", firstGesture);
                    // Writes the gesture to every row whose phone_number matches; sqlEscapeString
                    // quotes the value, and String.valueOf turns a null oldPhone into the text
                    // "null".
                    DBManager.getInstance(getActivity()).updateCPTable(
                              "phone_number="
                                   + DatabaseUtils.sqlEscapeString(String.valueOf(oldPhone)), values);
                    getActivity().finish();
                    showToast("保存成功");
                } else {
                    whatDoing = NEW_GESTURE_1;
                    mPassWordView.reset();
                }

            } else {
                whatDoing = NEW_GESTURE_2;
                showToast("手势不正确，请重新输入！");
                mPassWordView.markError();
            }

            break;

        }
    
		
	}

    private boolean checkGesture(String password) {
        // Redrawing the contact's own current gesture passes without a query; any other pattern is
        // rejected when some row already has it or the query gives no cursor, e.g. "456" stored on
        // another number returns false with a toast.
        boolean canUseGesture = true;
        if (!password.equals(oldGesture)) {
            Cursor cursor = DBManager.getInstance(getActivity()).queryCPCursor(
                      new String[] { "gesture" },
                      "gesture=?",
                      new String[] { password }, null);
            if (cursor == null || cursor.getCount() != 0) {
                showToast("手势已被使用！请重新设计。");

                canUseGesture = false;

            }
            // The cursor is closed whenever the query returned one, whether or not the pattern was
            // rejected.
            if (cursor != null) {
                cursor.close();
            }
        }
        return canUseGesture;

    }
    /**
     * Reads the first row of the system contact behind the contacts row with this _id (the id the
     * picker gives), with the name taken from the system contacts. Returns null when there is no
     * row. phone_number fills both the extension code and the phone number.
     */
    private Bean_extension getContactInfoByid(int contactId){
		Cursor cursor;
		Bean_extension be=null;
			cursor = DBManager.getInstance(getActivity()).queryCPCursor(
					new String[] { "_id","phone_number",
							"extension_id",
							"head_image",
							"phone_number",
							"gesture", "contacts_id" },
							"contacts_id=(select contacts_id from contacts where _id=?)",
							new String[] { Integer.toString(contactId) }, null);
			if (cursor.moveToFirst()) {
				String name=DBManager.getInstance(getActivity()).queryContactNameFromSystemContactByContactId(cursor.getString(cursor
						.getColumnIndex("contacts_id")));
				be = new Bean_extension();
				be.setId(cursor.getInt(cursor
						.getColumnIndex("_id")));
				be.setRealName(name);
				be.setExtensionCode(cursor.getString(cursor
						.getColumnIndex("phone_number")));
				be.setExtensionId(cursor.getString(cursor
						.getColumnIndex("extension_id")));
				be.setHeadImage(cursor.getString(cursor
						.getColumnIndex("head_image")));
				be.setPhoneNumber(cursor.getString(cursor
						.getColumnIndex("phone_number")));
				be.setGesture(cursor.getString(cursor
						.getColumnIndex("gesture")));
				
			}
			cursor.close();
		return be;
	}
	@Override
	public void chooseOne(int id) {
		// Replaces the current contact with the picked one and reruns initWidget, which also
		// resets whatDoing, so a contact that already has a gesture starts at the old-gesture
		// step.
		Bean_extension be=getContactInfoByid(id);
		this.id=id;
		oldPhone = be.getPhoneNumber();
        oldGesture=be.getGesture();
        oldName=be.getRealName();
        oldHeadImage=be.getHeadImage();
		initTitle();
		initWidget();
	}

}
