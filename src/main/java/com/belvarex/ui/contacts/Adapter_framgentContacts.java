/*
 * Shows contact rows from a database cursor laid out three to a line, as the position arithmetic
 * assumes, and turns clicks on a row's head image, name and delete button into OnContactAction
 * calls. newView builds each row's views and handlers once. bindView copies the current cursor row
 * into a ContactsRowInfos object stored as the tag those handlers read, and sets dividers and
 * letter headers from the row's position. The edit-mode flag is shared state: a long press sets it
 * and refreshes, and bindView then shows delete buttons.
 */
package com.belvarex.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.belvarex.R;
import com.belvarex.ui.persettings.Per_settings;
import com.belvarex.ui.persettings.widgets.HeadView;
import com.belvarex.ui.persettings.widgets.ImageCacheManager;

import java.io.Serializable;

/**
 * 通讯录适配器
 */
public class Adapter_framgentContacts  extends SimpleCursorAdapter {

    /**
     * Within this class only the head image's long press sets it to true; bindView reads it to
     * show delete buttons on rows that are not the current user.
     */
    private boolean isEditStatus = false;//用以判断是否处于编辑状态的

    public boolean isEditStatus() {
        return this.isEditStatus;
    }

    /**
     * Takes effect only when rows are next bound, so a caller that changes it must refresh the
     * list, as the long-press handler does with notifyDataSetChanged.
     */
    public void setEditStatus(boolean isEditStatus) {
        this.isEditStatus = isEditStatus;
    }

    /**
     * Callbacks the row handlers hand work to; each call is skipped while no listener is set.
     */
    public interface OnContactAction {

        /**
         * 拨打电话
         * @param phone
         */
        void placeCall(String phone, String type);

        /**
         * 监听长按操作
         */
        void longClick();

        /**
         * 删除联系人
         * @param conId
         */
        void deleteContacts(String conId, int cardId, String conId_id);

        void placeGsmCall(String phonenumber);

        /**
         * Receives the clicked head view, the row's _id, its phone number and the column index
         * computed at the call site.
         */
        void viewDetails(View v, int id, String conId, int index);
    }

    private OnContactAction contactActionListener = null;

    public void setOnContactActionListener(OnContactAction l) {
        this.contactActionListener = l;
    }

    /**
     * Binds the realName column to the name view and reads the intrinsic size of the login_head
     * drawable, which newView gives to every head image.
     */
    public Adapter_framgentContacts(Context context,  Cursor c) {
        super(context, R.layout.fragment_contacts_item, c, new String[] { "realName" }, new int[] { R.id.fragment_contactsItem_name }, 0);
        this.mContext = context;

        Drawable drawable = context.getResources().getDrawable(R.drawable.login_head);
        imageWidth = drawable.getIntrinsicWidth();
        imageHeight = drawable.getIntrinsicHeight();
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    private Context mContext;

    private int imageWidth;

    private int imageHeight;

     /**
      * Holds a row's child views; newView stores it as the row view's tag and bindView reads it
      * back, so bindView expects views made by newView.
      */
     class holderContacts {
        public HeadView headImag;// 头像
        public TextView nameText;// 联系人昵称
        public View bottomDivider;// 底部分割线
        public View topDivider;// 顶部分割线
        public ImageView freemark;// 免费标记
        public ImageView deleteBtn;// 删除条目按钮
        public TextView separator;// 分割线上文字
    }

    /**
     * Sets default visibilities and attaches listeners once per view; the listeners read the tag
     * bindView set at click time, so a reused view acts for whichever row it shows now.
     */
    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        // Inflates the item layout directly if the parent returns no view.
        if( view == null ) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.fragment_contacts_item, null);
        }

        holderContacts holder = new holderContacts();

        holder.deleteBtn = (ImageView)view.findViewById(R.id.fragment_contactsItem_delete);
        holder.deleteBtn.setVisibility(View.GONE);

        holder.bottomDivider = view.findViewById(R.id.fragment_contactsItem_bottomDivider);
        holder.freemark = (ImageView)view.findViewById(R.id.fragment_contactsItem_freemark);
        holder.freemark.setVisibility(View.GONE);
        holder.bottomDivider.setVisibility(View.INVISIBLE);

        holder.topDivider = view.findViewById(R.id.fragment_contactsItem_topDivider);
        holder.topDivider.setVisibility(View.VISIBLE);

        holder.headImag = (HeadView) view.findViewById(R.id.fragment_contactsItem_headimg);
        holder.headImag.getLayoutParams().height = imageHeight;
        holder.headImag.getLayoutParams().width = imageWidth;

        holder.nameText = (TextView) view.findViewById(R.id.fragment_contactsItem_name);

        holder.separator = (TextView)view.findViewById(R.id.fragment_contactsItem_separator);
        holder.separator.setVisibility(View.INVISIBLE);

        holder.headImag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ContactsRowInfos info = (ContactsRowInfos) v.getTag();
                if (info.isUser) {
                    Intent intent = new Intent(mContext, Per_settings.class);
                    mContext.startActivity(intent);
                } else {
                    if (contactActionListener != null) {
                        Log.e("po", "getPosition:"+info.position);
                        // The index passed is 2 - position % 3 of the bound row, so positions 0, 1
                        // and 2 give 2, 1 and 0.
                        contactActionListener.viewDetails(v, info.id, info.number, 2 - info.position%3);
                    }
                }
            }
        });
        holder.headImag.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Entering edit mode and refreshing rebinds every visible row, so bindView shows
                // delete buttons on non-user rows; returning true consumes the press so no click
                // follows.
                isEditStatus = true;
                notifyDataSetChanged();
                if(contactActionListener != null)
                    contactActionListener.longClick();

                return true;
            }
        });
        holder.nameText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ContactsRowInfos info = (ContactsRowInfos) v.getTag();
                // The current user's row does nothing; other rows use placeCall with type "1" when
                // extensionId is above -1, and placeGsmCall otherwise.
                if (!info.isUser && contactActionListener != null && info.freemark) {
                    contactActionListener.placeCall(info.phone, "1");
                } else if (!info.isUser && contactActionListener != null && !info.freemark) {
                    contactActionListener.placeGsmCall(info.phone);
                }
            }
        });
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ContactsRowInfos info = (ContactsRowInfos) v.getTag();

                if (contactActionListener != null) {
                    // Passes the row's phone number, its _id and its contacts_id column.
                    contactActionListener.deleteContacts(info.number, info.id, info.contactsId);
                }
            }
        });
        view.setTag(holder);

        return view;
    }


    /**
     * Builds a new ContactsRowInfos for this cursor row, shared as the tag of the delete button,
     * head image and name view, then sets delete-button, divider and header visibility.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final int position = cursor.getPosition();
        ContactsRowInfos conInfo = new ContactsRowInfos();
        conInfo.position = position;
        conInfo.phone = cursor.getString(cursor.getColumnIndex("phoneNumber"));
        conInfo.extionCode = cursor.getString(cursor.getColumnIndex("extensionCode"));
        conInfo.contactsId = cursor.getString(cursor.getColumnIndex("contacts_id"));
        conInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
        conInfo.headUrl = cursor.getString(cursor.getColumnIndex("headImage"));
        int isuserInt = cursor.getInt(cursor.getColumnIndex("isuser"));
        conInfo.isUser = isuserInt == 1 ? true : false;
        // Both branches give the phone column, so number always equals phone.
        conInfo.number = conInfo.isUser ? conInfo.phone : conInfo.phone;

        //更新界面数据
        final holderContacts holder = (holderContacts) view.getTag();

        holder.deleteBtn.setTag(conInfo);

        // Both branches are needed because a reused view last bound in edit mode would otherwise
        // keep its delete button showing.
        if( this.isEditStatus == true && conInfo.isUser == false ) {
            holder.deleteBtn.setVisibility(View.VISIBLE);
        } else {
            holder.deleteBtn.setVisibility(View.GONE);
        }

        holder.headImag.setTag(conInfo);
        holder.headImag.setErrorImageResId(R.drawable.login_head);
        holder.headImag.setCanNullLcalBitmap();
        holder.headImag.setDefaultImageResId(R.drawable.login_head);

        try {
            // A NotFoundException here is ignored so binding goes on to the name, dividers and
            // header.
            holder.headImag.setImageUrl(conInfo.headUrl, ImageCacheManager.getInstance().getImageLoader());
        } catch ( Resources.NotFoundException e ) {}

        int freemarkInt = cursor.getInt(cursor.getColumnIndex("extensionId"));
        // Set after the tags are placed, but all three views hold this same object, so clicks see
        // the value.
        conInfo.freemark = freemarkInt > -1;
        holder.nameText.setTag(conInfo);
        String realName = cursor.getString(cursor.getColumnIndex("realName"));
        // An empty or null realName falls back to extensionCode.
        if (!TextUtils.isEmpty(realName)) {
            setViewText(holder.nameText, realName);
        } else {
            String extensionCode = cursor.getString(cursor.getColumnIndex("extensionCode"));
            setViewText(holder.nameText, extensionCode);
        }

        // Example with 8 rows: total % 3 is 2, so last is 5 and the first branch covers positions
        // 3 to 7; 3, 4 and 5 show both dividers, 6 and 7 show neither. Other rows show only a top
        // divider, except positions 0 to 2, which show none.
        int total = cursor.getCount();
        int last = (total % 3 > 0) ? total % 3 + 3 : 0;
        if ((total % 3 > 0) && position > total - last - 1) {
            if (position < total - total % 3) {
                holder.topDivider.setVisibility(View.VISIBLE);
                holder.bottomDivider.setVisibility(View.VISIBLE);
            }
            else {
                holder.topDivider.setVisibility(View.INVISIBLE);
                holder.bottomDivider.setVisibility(View.INVISIBLE);
            }
        }
        else {
            holder.topDivider.setVisibility(View.VISIBLE);
            holder.bottomDivider.setVisibility(View.INVISIBLE);
            if (position < 3) {
                holder.topDivider.setVisibility(View.INVISIBLE);
            }
        }

        // Only the first column can show a header; it compares the uppercased first character of
        // this row's firstword with that of the row three back, so firstword must be non-empty
        // here.
        if (position % 3 == 0) {
            String seprartorStr = (cursor.getString(cursor.getColumnIndex("firstword")).toUpperCase()).substring(0, 1);
            String preSeprartorStr = "";
            int prePosition = position - 3;
            if (prePosition >= 0 && cursor.moveToPosition(prePosition)) {
                preSeprartorStr = (cursor.getString(cursor.getColumnIndex("firstword")).toUpperCase()).substring(0, 1);
            }
            // Reading the earlier row moved the cursor, so it is returned to the row being bound.
            cursor.moveToPosition(position);

            if ((seprartorStr != preSeprartorStr) && !seprartorStr.equalsIgnoreCase(preSeprartorStr)) {
                char[] chrs = seprartorStr.toCharArray();
                // With no earlier header, 100 is above '9' (57), so a leading character up to '9'
                // shows "#".
                int preValue = 100;
                if (!TextUtils.isEmpty(preSeprartorStr)) {
                    preValue = preSeprartorStr.toCharArray()[0];
                }

                // Characters up to '9' share one "#" header, shown only when the earlier row's
                // character is above '9' or there is none. For example, "A" three back and "7"
                // here shows "#"; then "7" three back and "8" here shows nothing.
                if (chrs[0] <= '9') {
                    if (preValue > '9') {
                        seprartorStr = "#";
                        holder.separator.setText(seprartorStr);
                        holder.separator.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.separator.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    holder.separator.setText(seprartorStr);
                    holder.separator.setVisibility(View.VISIBLE);
                }
            }
            else {
                holder.separator.setVisibility(View.INVISIBLE);
            }
        }
        else {
            holder.separator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Per-row values copied from the cursor in bindView and read back by the click handlers
     * through view tags.
     */
    class ContactsRowInfos implements Serializable {

        private static final long serialVersionUID = 1L;
        String contactsId;
        String phone;
        String number;
        String extionCode;
        int id;
        /**
         * The row's cursor position, used for the viewDetails index.
         */
        int position;
        String headUrl;
        /** 是否是当前用户 */
        boolean isUser;
        /** 是否免费 */
        boolean freemark;
    }
}
