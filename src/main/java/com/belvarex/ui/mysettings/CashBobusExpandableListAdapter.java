/*
 * Adapter for an expandable list with four fixed groups: cash bonuses, face cards, ride bonuses
 * and coupons. setRecordsList replaces the record list, parseRecords sorts records into the four
 * child lists by type id, and the list view is then notified. Group position indexes the parallel
 * arrays of icons, child layouts and titles, and the switches map 0 to 3 onto the child lists. A
 * face-card child's "use" button posts a head-picture update. On success the new image URL is
 * stored in the account row and a "self_info_update" broadcast is sent. A ride-bonus child opens
 * WebViewActivity.
 */
package com.belvarex.ui.mysettings;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belvarex.R;
import com.belvarex.api.SipProfile;
import com.belvarex.database.DBManager;
import com.belvarex.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.ui.GenerateApiUrl;
import com.belvarex.ui.PostRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class CashBobusExpandableListAdapter extends BaseExpandableListAdapter {
	private List<Records> records;

	private Context context;
	/**
	 * logos, items and generalsTypes are parallel: index n belongs to group n. Their order must
	 * match the group switches below.
	 */
	int[] logos = { R.drawable.activity_my_purse_bonus,
			R.drawable.activity_my_purse_face,
			R.drawable.activity_my_purse_didi,
			R.drawable.activity_my_purse_code};
	int[] items = { R.layout.item_my_purse_child_bonus,
			R.layout.item_my_purse_child_face,
			R.layout.item_my_purse_child_didi,
			R.layout.item_my_purse_child_code };
	/**
	 * Its length, 4, is the group count.
	 */
	private String[] generalsTypes = { "现金红包", "头像卡", "滴滴红包", "优惠券" };
	private List<ActivityRecord> cashBonusList;
	private float cashBunusSum;
	private List<ActivityRecord> facesList;
	private int facesCount;
	private List<ActivityRecord> didiBonusList;
	private int didiBonusCount;
	private List<ActivityRecord> codesList;
	private int codesCount;
	private GenerateApiUrl api = null;
	

	/**
	 * Does not parse the records. All four lists stay empty, and every group shows 0 children,
	 * until setRecordsList is called.
	 */
	public CashBobusExpandableListAdapter(List<Records> records, Context context) {
		this.records = records;
		this.context = context;
		cashBonusList = new ArrayList<ActivityRecord>();
		facesList = new ArrayList<ActivityRecord>();
		didiBonusList = new ArrayList<ActivityRecord>();
		codesList = new ArrayList<ActivityRecord>();
		cashBunusSum = 0.0f;
		facesCount = 0;
		didiBonusCount = 0;
		codesCount = 0;
	}

	public void setSums() {

	}

	/**
	 * Type id 6 fills group 0, 5 fills group 1, 7 fills group 2 and 8 fills group 3. Each list is
	 * replaced by reference, not appended to. Ids missing from the input keep their previous list,
	 * and other ids are ignored. An id outside int range makes parseInt throw
	 * NumberFormatException.
	 */
	public void parseRecords() {
		for (int i = 0; i < records.size(); i++) {
			Records record = records.get(i);
			switch (Integer.parseInt(Long.toString(record.getTypeId()))) {
			case 5:
				facesList = record.getActivityRecords();
				break;
			case 6:
				cashBonusList = record.getActivityRecords();
				break;
			case 7:
				didiBonusList = record.getActivityRecords();
				break;
			case 8:
				codesList = record.getActivityRecords();
				break;
			}
		}
	}

	public void setRecordsList(List<Records> records) {
		this.records = records;
		// Lists are rebuilt before notifyDataSetChanged, so the redraw sees the new data.
		parseRecords();
		this.notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return generalsTypes.length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return generalsTypes[groupPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Positions outside 0 to 3 report no children.
		int childrenCount = 0;
		switch (groupPosition) {
		case 0:
			childrenCount = cashBonusList.size();
			break;
		case 1:
			childrenCount = facesList.size();
			break;
		case 2:
			childrenCount = didiBonusList.size();
			break;
		case 3:
			childrenCount = codesList.size();
			break;
		}
		return childrenCount;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ActivityRecord activityRecord = null;
		switch (groupPosition) {
		case 0:
			activityRecord = cashBonusList.get(childPosition);
			break;
		case 1:
			activityRecord = facesList.get(childPosition);
			break;
		case 2:
			activityRecord = didiBonusList.get(childPosition);
			break;
		case 3:
			activityRecord = codesList.get(childPosition);
			break;
		}
		return activityRecord;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is unique only within a group. Child 0 of every group has id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		LinearLayout parentView = (LinearLayout) View.inflate(context,
				R.layout.item_my_purse_parent, null);
		ImageView ivArrow = (ImageView) parentView.findViewById(R.id.iv_arrow);
		ImageView ivItem = (ImageView) parentView.findViewById(R.id.iv_item);
		TextView tvItem = (TextView) parentView.findViewById(R.id.tv_item);
		TextView tvSum = (TextView) parentView.findViewById(R.id.tv_sum);
		ivItem.setBackgroundResource(logos[groupPosition]);
		tvItem.setText(generalsTypes[groupPosition]);
		switch (groupPosition) {
		case 0:
			
			// The header shows a count, not a sum. For example, three cash records display "3个".
			tvSum.setText(cashBonusList.size()+"个");
			break;
		case 1:
			
			tvSum.setText(facesList.size()+"个");
			break;
		case 2:
			
			tvSum.setText(didiBonusList.size()+"个");
			break;
		case 3:
			tvSum.setText(codesList.size()+"个");
			break;
		}
		if (isExpanded) {
			ivArrow.setBackgroundResource(R.drawable.ahead_down);
		} else {
			ivArrow.setBackgroundResource(R.drawable.ahead);
		}
		return parentView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ActivityRecord activityRecord;
		// The child layout comes from items, so each group gets its own row design.
		LinearLayout childView = (LinearLayout) View.inflate(context,
				items[groupPosition], null);

		switch (groupPosition) {
		case 0:
			activityRecord = cashBonusList.get(childPosition);
			TextView tvDate = (TextView) childView.findViewById(R.id.tv_date);
			TextView tvBalance = (TextView) childView
					.findViewById(R.id.tv_balance);
			tvDate.setText(activityRecord.getUpdateDate());
			tvBalance.setText(activityRecord.getContent());
			break;
		case 1:
			activityRecord = facesList.get(childPosition);
			final String url = activityRecord.getUrl();
			ImageView hvFace = (ImageView) childView.findViewById(R.id.hv_face);
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.feedback_loading)
					.cacheInMemory(true).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			// Shows a loading placeholder, caches in memory and on disk, and decodes as RGB_565,
			// which uses 2 bytes per pixel.
			ImageLoader.getInstance().displayImage(url, hvFace, options);
			TextView tvUse = (TextView) childView.findViewById(R.id.tv_use);
			tvUse.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The URL captured for this row is passed on, so each button acts on its own
					// card.
					useHeadNow(url);
				}
			});
			break;
		case 2:
			activityRecord = didiBonusList.get(childPosition);
			TextView tvDiDiDate = (TextView) childView
					.findViewById(R.id.tv_date);
			tvDiDiDate.setText(activityRecord.getUpdateDate());
			final String URL = activityRecord.getUrl();
			childView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,WebViewActivity.class);
					intent.putExtra("title","滴滴红包");
					// Falls back to a fixed page when the record has no URL or an empty one.
					if (URL==null||URL.isEmpty()) {
						intent.putExtra("URL", "http://www.xiaojukeji.com/website/index.html");
					}else {
						intent.putExtra("URL",URL);
					}
					context.startActivity(intent);
				}
			});
			break;
		case 3:
			// Coupon rows inflate their layout but bind no data to it.
			activityRecord = codesList.get(childPosition);
			break;
		}
		return childView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	//头像卡立即使用
		private void useHeadNow(final String url){
			if (api==null) {
				api = new GenerateApiUrl(context);
			}
			GenerateApiUrl api = new GenerateApiUrl(context);
			// The picture id is the text after the first "id=" in the URL, so ".../p?id=42" gives
			// "42". If "id=" is absent, indexOf returns -1 and the substring starts at index 2.
			// The query of the generated update URL becomes the form parameters.
			Map<String,String> map = getParamsFromUrl(api.getHeadPicUpdateUrl(DBManager.getInstance(context).queryExtensionId(), 
					url.substring(url.indexOf("id=")+3)));
			
			// Posts those parameters to the base server URL rather than requesting the generated
			// URL.
			PostRequest postHead = new PostRequest(api.getServerUrl(), map, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								boolean result = response.getBoolean("result");
								if(result){
									ContentValues values = new ContentValues();
									values.put("headImage", url);
									// Writes the new image to account row 1 through the content
									// provider. The broadcast then tells other screens to refresh
									// their profile data.
									context.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), values, null, null);
									Intent it = new Intent("self_info_update");  
									context.sendBroadcast(it);
									Toast.makeText(context, "使用成功！", Toast.LENGTH_SHORT).show();
								}else {
									Toast.makeText(context, "使用失败，请重试！", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								Toast.makeText(context, "使用失败，请重试！", Toast.LENGTH_SHORT).show();
							}
							
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(context, "使用失败，请重试！", Toast.LENGTH_SHORT).show();
						}
					}
					);  
			VolleyRequestQueueSingleton.getInstance(context).addToRequestQueue(postHead); 
		}
		/**
		 * Returns the parameters after the first '?'. A null URL or one without '?' gives an empty
		 * map, never null.
		 */
		private Map<String ,String> getParamsFromUrl(String url){
			Map<String,String> map = null;
			if (url!=null&&url.indexOf('?')!=-1) {
				map = splitUrlQuery(url.substring(url.indexOf('?')+1));
			}
			if (map==null) {
				map = new HashMap<String, String>();
			}
			return map;
		}
		/**
		 * Splits on '&', then on the first '=' only: "a=1&b=x=y&c" gives a→"1" and b→"x=y", and
		 * drops c. Values are not URL-decoded, and for a repeated key the last one wins. An empty
		 * query yields an empty map.
		 */
		public Map<String, String> splitUrlQuery(String query) {
		    Map<String, String> result = new HashMap<String, String>();
		    String[] pairs = query.split("&");
		    if (pairs != null && pairs.length > 0) {
		        for (String pair : pairs) {
		            String[] param = pair.split("=", 2);
		            if (param != null && param.length == 2) {
						result.put(param[0], param[1]);
					}
		        }
		        return result;
		    }
		    return result;
		}
}
