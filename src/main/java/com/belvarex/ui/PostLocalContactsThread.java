/*
 * Background worker that fills the app's own contacts tables, or exports them to a temp file, and
 * reports the outcome by broadcast. A copy state kept in preferences picks the branch. Any state
 * other than success clears both tables, marks the state as copying, runs
 * Common.copyLocalContactsToBoubi2 with the account bean, and saves success or failure. Once a
 * copy has succeeded, later runs only export the tables through transformTableToJson2. Listeners
 * learn the outcome only from a SipHome.ACTION_CONTACTS_POST_OVER broadcast carrying a boolean
 * "result" and an optional "value" text. The account helpers all read the SIP account row with id
 * 1.
 */
package com.belvarex.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.belvarex.api.SipProfile;
import com.belvarex.ui.beans.Base_extension;
import com.belvarex.ui.beans.Bean_extension;
import com.belvarex.utils.Common;
import com.belvarex.utils.PreferencesProviderWrapper;
import com.belvarex.utils.contacts.Contacts_phone;
import com.belvarex.utils.contacts.SipContacts;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class PostLocalContactsThread extends Thread {
    /**
     * Used for content resolver queries and deletes, and as the sender of the result broadcast.
     */
    private Context context;
    /**
     * Holds the copy state that run reads first and rewrites after each copy attempt.
     */
    private PreferencesProviderWrapper prefProviderWrapper;

    public PostLocalContactsThread(Context context) {
        this.context = context;
        prefProviderWrapper = new PreferencesProviderWrapper(context);
    }

    public void run() {
        // A missing value defaults to the failed state, so the first run on a device always takes
        // the copy branch.
        int copyState = prefProviderWrapper.getPreferenceIntegerValueHaveDefault(SipHome.POST_LOCAL_CONTACTS_COPY_STATE, SipHome.POST_LOCAL_CONTACTS_STATE_COPY_FAILE);
        if(copyState!=SipHome.POST_LOCAL_CONTACTS_STATE_COPY_SUCCESS) {
            try {
                // The tables are emptied before copying, so rows left by an earlier attempt are
                // not copied twice.
                cleanContactsTable();
                Base_extension bean = getUserBean(context);
                // The state becomes "copying" only after the account bean is read. If getUserBean
                // throws, the catch below records failure instead.
                prefProviderWrapper.setPreferenceIntegerValue(SipHome.POST_LOCAL_CONTACTS_COPY_STATE, SipHome.POST_LOCAL_CONTACTS_STATE_COPY_ING);
                boolean copyBool = Common.copyLocalContactsToBoubi2(context.getApplicationContext(), bean);
                if(copyBool) {
                    prefProviderWrapper.setPreferenceIntegerValue(SipHome.POST_LOCAL_CONTACTS_COPY_STATE, SipHome.POST_LOCAL_CONTACTS_STATE_COPY_SUCCESS);
                    sendBrod(true, null);
                } else {
                    prefProviderWrapper.setPreferenceIntegerValue(SipHome.POST_LOCAL_CONTACTS_COPY_STATE, SipHome.POST_LOCAL_CONTACTS_STATE_COPY_FAILE);
                    sendBrod(false, null);
                }
            } catch (Exception e) {
                Log.e("TAG", e.toString());
                e.printStackTrace();
                // Any exception in the copy branch marks both the copy state and the post state as
                // failed and sends the exception text as "value".
                prefProviderWrapper.setPreferenceIntegerValue(SipHome.POST_LOCAL_CONTACTS_COPY_STATE, SipHome.POST_LOCAL_CONTACTS_STATE_COPY_FAILE);
                prefProviderWrapper.setPreferenceIntegerValue(SipHome.POST_LOCAL_CONTACTS_STATE, SipHome.POST_LOCAL_CONTACTS_STATE_FAILE);
                sendBrod(false, e.toString());
            }
        } else {
            try {
                // Runs when a copy already succeeded: nothing is copied again, and the export's
                // boolean becomes the broadcast "result".
                final boolean doubiContactsStates = transformTableToJson2(context);
                sendBrod(doubiContactsStates, null);
            } catch (Exception e) {
                sendBrod(false, e.toString());
            }
        }
    }

    /******* 获取电话本方法 **********/ 
	public synchronized boolean transformTableToJson(Context mContext) {
        // Builds one JSON document {"extensions":[...]} in the contacts temp file, one object per
        // phone row. The old file is deleted first because the stream below opens in append mode;
        // without the delete, output from an earlier run would come before the new data.
        Common.deleteFile(Common.getContactsTempFile(mContext));
        Cursor cursor = null;
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(Common.getContactsTempFile(mContext), true)));
            out.write("{\"extensions\":[");
            Gson gson = new Gson();
            cursor = mContext.getContentResolver().query(SipContacts.CONTACTS_URI_BASE, new String[]{"realName",
                    "phoneNumber", "email", "contacts_id"},
                    null, null, null);
            // An empty contacts table still writes a valid document, {"extensions":[]}.
            if (cursor.moveToFirst()){
                // One bean is reused for every contact; clear() resets it so fields from the
                // previous contact don't carry over.
                Bean_extension bean = new Bean_extension();
                String str = "";
                do {
                    bean.clear();
                    bean.setRealName(cursor.getString(cursor.getColumnIndex("realName")));
                    bean.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phoneNumber")));
                    bean.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                    // For each contact, a second query fetches its phone rows by contacts_id. Each
                    // phone row becomes its own object and replaces the phoneNumber taken from the
                    // contacts table. A contact with no phone rows writes nothing.
                    Cursor cu = mContext.getContentResolver().query(Contacts_phone.CONTACTS_PHONE_URI_BASE, new String[]{"phone_number"},
                            "contacts_id=" + cursor.getString(cursor.getColumnIndex("contacts_id")), null, null);
                    if(cu.moveToFirst()) {
                        do {
                            bean.setPhoneNumber(cu.getString(cu.getColumnIndex("phone_number")));
                            bean.setHeadImage("");
                            bean.setDomain("");
                            bean.setExtensionId("");
                            String jsonStr = gson.toJson(bean, Bean_extension.class);
                            // str is empty only before the first object and "," afterwards, so the
                            // output reads {...},{...} with no leading or trailing comma.
                            jsonStr = str + jsonStr;
                            str = ",";
                            out.write(jsonStr);
                        } while (cu.moveToNext());
                    }
                    cu.close();
                } while (cursor.moveToNext());
            }
            out.write("]}");
        } catch (Exception e) {
            // On any failure the partly written file stays on disk and the caller gets false.
            return false;
        } finally {
            try {
                out.close();
                cursor.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /******* 获取电话本方法 **********/ 
	public synchronized boolean transformTableToJson2(Context mContext) {
        // Exports the same rows as transformTableToJson, but as plain text lines rather than JSON.
        // Each phone row gives one line of extensionId, realName, headImage, email and phoneNumber
        // joined by split. For example, with split written as |, contact "Ann" with a null email
        // and phone "123" gives the line |Ann||null|123. A null value is written as the text null
        // because of string concatenation.
        Common.deleteFile(Common.getContactsTempFile(mContext));
        Cursor cursor = null;
        BufferedWriter out = null;
        // Field separator. A value containing this character would change the field count of its
        // line.
        String split = "〒";
        try {
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(Common.getContactsTempFile(mContext), true)));
            cursor = mContext.getContentResolver().query(SipContacts.CONTACTS_URI_BASE, new String[]{"realName",
                            "phoneNumber", "email", "contacts_id"},
                    null, null, null);
            if (cursor.moveToFirst()){
                Bean_extension bean = new Bean_extension();
                do {
                    // A stopped upload ends here, so no partial file is posted.
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                    bean.clear();
                    bean.setRealName(cursor.getString(cursor.getColumnIndex("realName")));
                    bean.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phoneNumber")));
                    bean.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                    Cursor cu = mContext.getContentResolver().query(Contacts_phone.CONTACTS_PHONE_URI_BASE, new String[]{"phone_number"},
                            "contacts_id=" + cursor.getString(cursor.getColumnIndex("contacts_id")), null, null);
                    if(cu.moveToFirst()) {
                        do {
                            bean.setPhoneNumber(cu.getString(cu.getColumnIndex("phone_number")));
                            bean.setHeadImage("");
                            bean.setDomain("");
                            bean.setExtensionId("");
                            String jsonStr = bean.getExtensionId()+split+
                                    bean.getRealName()+split+
                                    bean.getHeadImage()+split+
                                    bean.getEmail()+split+
                                    bean.getPhoneNumber();
                            out.write(jsonStr);
                            // Every record ends with a newline and the file has no header, so an
                            // empty contacts table gives an empty file.
                            out.write("\n");
                        } while (cu.moveToNext());
                    }
                    cu.close();
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                out.close();
                cursor.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * value is null on success and on an ordinary copy failure; it carries the exception text only
     * when an exception was caught.
     */
    private void sendBrod(boolean b, String value) {
        Log.e("TAG", "----------广播啊-----------");
        Intent intent = new Intent(SipHome.ACTION_CONTACTS_POST_OVER);
        intent.putExtra("result", b);
        intent.putExtra("value", value);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the pairs after the first '?' in url and never returns null. For example, "p?x=1&y"
     * gives [x=1], and a null url or one without '?' gives an empty list.
     */
    public List<NameValuePair> getParamsFromUrl(String url) {
        List<NameValuePair> map = null;
        if (url != null && url.indexOf('?') != -1) {
            map = splitUrlQuery(url.substring(url.indexOf('?') + 1));
        }
        if (map == null) {
            map = new ArrayList<NameValuePair>();
        }
        return map;
    }

    public List<NameValuePair> splitUrlQuery(String query) {
        List<NameValuePair> result = new ArrayList<NameValuePair>();
        String[] pairs = query.split("&");
        if (pairs != null && pairs.length > 0) {
            for (String pair : pairs) {
                // The limit of 2 keeps later '=' signs inside the value: "k=a=b" gives k and
                // "a=b". "k=" is kept with an empty value, while a piece with no '=' is skipped.
                String[] param = pair.split("=", 2);
                if (param != null && param.length == 2) {
                    result.add(new BasicNameValuePair(param[0], param[1]));
                }
            }
            return result;
        }
        return result;
    }

    /**
     * 每次在拷贝前清空DoubiContacts和ContactsPhone中的数据
     */
    private void cleanContactsTable() {
        // A null selection deletes every row of the contacts table.
        context.getContentResolver().delete(SipContacts.CONTACTS_URI_BASE, null, null);
        //清空电话号码表
        context.getContentResolver().delete(Contacts_phone.CONTACTS_PHONE_URI_BASE, null, null);
    }

    /**
     * 根据id 获取手机的分机号码
     */
    public String queryExtensionNumber(Context mContext) {
        // Reads the account row with id 1. The row must exist, because the cursor is used right
        // after moveToFirst without checking its result.
        Uri uri = ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1L);
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        String extension_code = cursor.getString(cursor.getColumnIndex("extensionCode"));
        cursor.close();
        return extension_code;
    }

    /**
     * 根据id 获取手机的分机ID
     * @param mContext
     */
    public String queryExtensionId(Context mContext) {
        Uri uri = ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1L);
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        String extension_id = cursor.getString(cursor.getColumnIndex("extensionId"));
        cursor.close();
        return extension_id;
    }

    /**
     * 根据id 获取手机的一些基础信息
     * @param mContext
     * @return bean
     */
    public Base_extension getUserBean(Context mContext) {
        // phoneNumber and extensionCode both come from the extensionCode column, and realName
        // comes from display_name. The new flag is always false and freemark is always true.
        Uri uri = ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1L);
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        Bean_extension bean = new Bean_extension();
        bean.setNew(false);
        bean.setFreemark(true);
        bean.setPhoneNumber(cursor.getString(cursor.getColumnIndex("extensionCode")));
        bean.setHeadImage(cursor.getString(cursor.getColumnIndex("headImage")));
        bean.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        bean.setExtensionCode(cursor.getString(cursor.getColumnIndex("extensionCode")));
        bean.setRealName(cursor.getString(cursor.getColumnIndex("display_name")));
        bean.setSex(cursor.getString(cursor.getColumnIndex("sex")));
        bean.setExtensionId(cursor.getString(cursor.getColumnIndex("extensionId")));
        bean.setFirstWord(cursor.getString(cursor.getColumnIndex("firstword")));
        cursor.close();
        return bean;
    }
}
